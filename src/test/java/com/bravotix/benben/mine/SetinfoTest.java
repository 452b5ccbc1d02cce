/*
 * Tests of the full profile editor, opened from the Mine tab through setinfo(). They cover
 * photo-wall uploads and kisses and deletion in the preview. They cover video duration limits, the
 * cut step and the fallback when compression fails. They also cover the chain of screens for
 * unanswered fields, and the work, introduction, aim and hobby editors. Each check reads the
 * server's record through held(), holds() or pics(). Where the editor passes extras between
 * screens, nextCopy() is used so those extras arrive as parcel copies.
 */
package com.bravotix.benben.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.setting.IntroduceSelfActivity;
import com.bravotix.benben.ui.setting.MediaPreviewActivity;
import com.bravotix.benben.ui.setting.ModifyHeightActivity;
import com.bravotix.benben.ui.setting.RefineWorkInfoActivity;
import com.bravotix.benben.ui.setting.SelectHobbyActivity;
import com.bravotix.benben.ui.setting.SelectInfoActivity;
import com.bravotix.benben.ui.setting.SetAimActivity;
import com.bravotix.benben.ui.setting.SetinfoActivity;
import com.bravotix.benben.ui.video.VideoCutActivity;
import com.google.gson.JsonArray;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I3: the full profile editor. */
public class SetinfoTest extends MineBase {
    /**
     * Opens the editor the way a user would, through the Mine tab entry.
     */
    private static Activity setinfo(String phone, String nick) throws Exception {
        Activity main = mine(phone, nick);
        click(main, R.id.ft_mine_setinfo);
        return next(SetinfoActivity.class);
    }

    /**
     * Counts the server's "pic" array; it throws if the record has no such array.
     */
    private static int pics(String phone) throws Exception { return held(phone).getAsJsonArray("pic").size(); }

    @Test
    public void photoWallUploadsThenPreviewDeletesAndShowsKisses() throws Exception {
        String phone = "15140000201";
        // A second user, signed in on its own client before the editor opens, kisses one of the
        // pictures.
        okhttp3.OkHttpClient fan = device("15140000291", "粉丝");
        Activity set = setinfo(phone, "墙墙");
        click(set, R.id.setinfo_takephoto);
        answer(set, forResult(set, "com.luck.picture.lib."), Activity.RESULT_OK, picked("image/png", png("w1.png"), png("w2.png")));
        waitFor("two pictures held", () -> { try { return pics(phone) == 2; } catch (Exception e) { throw new RuntimeException(e); } });
        // The first listed picture's id is the one that gets kissed and later deleted.
        String first = held(phone).getAsJsonArray("pic").get(0).getAsJsonObject().get("id").getAsString();
        post(fan, "/benben/kisspic.php", "id", first);

        // Tapping the first image slot opens the preview on that picture.
        set.findViewById(R.id.martrix_image1).performClick();
        MediaPreviewActivity prev = (MediaPreviewActivity) next(MediaPreviewActivity.class);
        // The kiss line starts with the fan's nick and a count of one.
        waitFor("kiss list", () -> ((android.widget.TextView) prev.findViewById(R.id.media_prev_kiss_txt2)).getText().toString().startsWith("粉丝等1人"));
        assertEquals(View.VISIBLE, prev.findViewById(R.id.media_prev_kiss_gp2).getVisibility());
        ((androidx.viewpager.widget.ViewPager) prev.findViewById(R.id.media_prev_vp)).setCurrentItem(1);
        ((androidx.viewpager.widget.ViewPager) prev.findViewById(R.id.media_prev_vp)).setCurrentItem(0);
        // Paging away and back must show the kiss group again for the first picture.
        waitFor("kiss list again", () -> prev.findViewById(R.id.media_prev_kiss_gp2).getVisibility() == View.VISIBLE);
        click(prev, R.id.media_prev_func);
        // optionView is the preview's options panel, reached directly to press delete.
        prev.optionView.findViewById(R.id.pop_prev_del).performClick();
        waitFor("one picture held", () -> { try { return pics(phone) == 1; } catch (Exception e) { throw new RuntimeException(e); } });
        // Quoting the id stops it from matching inside a longer id.
        assertTrue(!held(phone).toString().contains("\"" + first + "\""));
    }

    @Test
    public void videoLimits_tooLongRefused_overTwoMinutesCut() throws Exception {
        String phone = "15140000202";
        Activity set = setinfo(phone, "影影");
        // All three files hold PNG bytes; the shadow metadata supplies durations of 601000 ms (10
        // min 1 s) and 121000 ms (2 min 1 s), and a frame is registered for the cut file.
        File longVideo = png("long.mp4"), midVideo = png("mid.mp4"), cut = png("cut.mp4");
        ShadowMediaMetadataRetriever.addMetadata(longVideo.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "601000");
        ShadowMediaMetadataRetriever.addMetadata(midVideo.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "121000");
        ShadowMediaMetadataRetriever.addFrame(cut.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

        click(set, R.id.setinfo_takephoto);
        answer(set, forResult(set, "com.luck.picture.lib."), Activity.RESULT_OK, picked("video/mp4", longVideo));
        // Just over ten minutes is refused with a toast.
        assertEquals("所选视频总时长不能超过10分钟", ShadowToast.getTextOfLatestToast());
        // After the refusal, no further screen has been started for a result.
        ShadowActivity.IntentForResult none = shadowOf(set).getNextStartedActivityForResult();
        assertTrue(none == null || none.requestCode < 0);

        Thread.sleep(1000);
        click(set, R.id.setinfo_takephoto);
        answer(set, forResult(set, "com.luck.picture.lib."), Activity.RESULT_OK, picked("video/mp4", midVideo));
        // At 121 s the video goes to the cut screen, which receives the source file under "path".
        ShadowActivity.IntentForResult cutting = forResult(set, "com.bravotix.benben.ui.video.VideoCutActivity");
        assertEquals(midVideo.getPath(), cutting.intent.getStringExtra("path"));
        // The cut screen's answer names the output file under "result_path", and that file is
        // uploaded.
        answer(set, cutting, Activity.RESULT_OK, new Intent().putExtra("result_path", cut.getPath()));
        waitFor("video held", () -> { try { return pics(phone) == 1; } catch (Exception e) { throw new RuntimeException(e); } });
        // The server marks the stored item with type "02".
        assertEquals("02", held(phone).getAsJsonArray("pic").get(0).getAsJsonObject().get("type").getAsString());

        File big = png("big.mp4"); // over 10 MB and no real video, so compressing it fails
        // 11 << 20 is 11,534,336 bytes, that is 11 MiB.
        try (java.io.RandomAccessFile f = new java.io.RandomAccessFile(big, "rw")) { f.setLength(11 << 20); }
        // A one-minute duration plus a frame, so only the file's size and content differ from an
        // accepted video.
        ShadowMediaMetadataRetriever.addMetadata(big.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        ShadowMediaMetadataRetriever.addFrame(big.getPath(), 1, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        Thread.sleep(1000);
        click(set, R.id.setinfo_takephoto);
        answer(set, forResult(set, "com.luck.picture.lib."), Activity.RESULT_OK, picked("video/mp4", big));
        // Even though compression fails, the video is still uploaded, bringing the count to two.
        waitFor("uncompressed video held", () -> { try { return pics(phone) == 2; } catch (Exception e) { throw new RuntimeException(e); } });

        // Opened with no extras, the cut screen finishes immediately.
        assertTrue(start(new Intent(app(), VideoCutActivity.class)).isFinishing());
    }

    @Test
    public void emptyFieldsChainUntilTheFirstComesRound() throws Exception {
        String phone = "15140000203";
        // The second session fills eight fields beforehand, so the child and drink questions are
        // among those still unanswered.
        okhttp3.OkHttpClient other = device(phone, "链链");
        for (String k : new String[]{"height", "relation", "constellation", "smoke", "sexorientation", "pet", "education", "character"})
            post(other, "/benben/modify.php", "k", k, "v", k.equals("height") ? "170" : "不详");
        // The editor is opened only after the server holds those answers.
        Activity set = setinfo(phone, "链链");
        click(set, R.id.setinfo_nzqk);
        // The question screens pass their state in extras, so they are started through a parcel
        // copy.
        Activity child = nextCopy(SelectInfoActivity.class);
        assertEquals("您想要孩子吗？", text(child, R.id.sel_info_title));
        // "继续" on the button signals that another empty field follows.
        assertEquals("继续", text(child, R.id.sel_info_sure));
        // Row 1 of the child question stores "我想尽快要孩子".
        clickRow(child.findViewById(R.id.sel_info_ry), 1);
        waitFor("child held", holds(phone, "child", "我想尽快要孩子"));
        // Continuing finishes this screen and starts the next empty field.
        click(child, R.id.sel_info_sure);
        assertTrue(child.isFinishing());
        Activity drink = nextCopy(SelectInfoActivity.class);
        assertEquals("您喝酒吗？", text(drink, R.id.sel_info_title));
        // The last empty field's button has a different label.
        assertTrue(!text(drink, R.id.sel_info_sure).equals("继续"));
        clickRow(drink.findViewById(R.id.sel_info_ry), 0);
        waitFor("drink held", holds(phone, "drink", "只在社交场合"));
        Thread.sleep(1100); // ClickUtil ignores a second tap within 1 s
        // Empties the start queue so the null check below reflects only the final tap.
        clearStarted();
        click(drink, R.id.sel_info_sure);
        assertTrue(drink.isFinishing());
        // The chain ends here and does not wrap round to the first question again.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void heightThenNextEmptyField() throws Exception {
        String phone = "15140000204";
        Activity set = setinfo(phone, "高高");
        click(set, R.id.setinfo_height);
        Activity height = nextCopy(ModifyHeightActivity.class);
        // Height is followed by other empty fields, so its button also reads "继续".
        assertEquals("继续", text(height, R.id.modify_height_sure));
        // Confirming without moving the picker stores "180".
        click(height, R.id.modify_height_sure);
        waitFor("height held", holds(phone, "height", "180"));
        // The next empty field after height is the child question.
        Activity child = nextCopy(SelectInfoActivity.class);
        assertEquals("您想要孩子吗？", text(child, R.id.sel_info_title));
        // The editor shows the saved value with a "cm" suffix.
        waitFor("shown on the editor", () -> text(set, R.id.setinfo_height_txt).equals("180cm"));
    }

    @Test
    public void workIntroAimAndHobbiesSaved() throws Exception {
        String phone = "15140000205";
        Activity set = setinfo(phone, "全全");

        click(set, R.id.setinfo_work_gp);
        Activity work = next(RefineWorkInfoActivity.class);
        type(work, R.id.refine_work_firm, "奔奔科技");
        type(work, R.id.refine_work_job, "工程师");
        click(work, R.id.refine_work_school);
        ShadowActivity.IntentForResult request = forResult(work, "com.bravotix.benben.ui.setting.SelLocaActivity");
        // The "from" extra set to "school" makes the list screen offer schools instead of cities.
        assertEquals("school", request.intent.getStringExtra("from"));
        Activity schools = start(request.intent);
        RecyclerView list = schools.findViewById(R.id.sel_loca_ry);
        waitFor("schools", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        clickRow(list, 0);
        String school = shadowOf(schools).getResultIntent().getStringExtra("data");
        answer(work, request, shadowOf(schools).getResultCode(), shadowOf(schools).getResultIntent());
        // After barText on the work screen's bar, the server must hold the school, company and
        // position together.
        barText(work, R.id.refine_work_bar);
        waitFor("work held", holds(phone, "school", school));
        assertEquals("奔奔科技", held(phone, "company"));
        assertEquals("工程师", held(phone, "position"));
        waitFor("school shown", () -> text(set, R.id.setinfo_college).equals(school));

        click(set, R.id.setinfo_introduce_gp);
        Activity intro = next(IntroduceSelfActivity.class);
        barText(intro, R.id.introduce_bar);
        // barText with an empty introduction only shows the prompt toast.
        assertEquals("请先填写自我介绍", ShadowToast.getTextOfLatestToast());
        type(intro, R.id.introduce_edit, "喜欢爬山");
        barText(intro, R.id.introduce_bar);
        waitFor("intro held", holds(phone, "introduction", "喜欢爬山"));

        click(set, R.id.setinfo_aim_gp);
        Activity aim = next(SetAimActivity.class);
        click(aim, R.id.setaim_yuehui);
        click(aim, R.id.setaim_sure);
        // The aim is stored under "object" and shown on the editor.
        waitFor("aim held", holds(phone, "object", "想约会"));
        waitFor("aim shown", () -> text(set, R.id.setinfo_aim).equals("想约会"));

        click(set, R.id.setinfo_hobby_add);
        SelectHobbyActivity hobby = (SelectHobbyActivity) next(SelectHobbyActivity.class);
        // Hobby rows come from the second fragment page, whose view must already exist for
        // requireView to succeed.
        RecyclerView page = hobby.getFts().get(1).requireView().findViewById(R.id.ft_hobby_ry);
        clickRow(page, 0);
        clickRow(page, 1);
        click(hobby, R.id.sel_hobby_sure);
        // Labels are stored joined by '^', so two chosen hobbies split into two parts.
        waitFor("hobbies held", () -> { try { return held(phone, "label").split("\\^").length == 2; } catch (Exception e) { throw new RuntimeException(e); } });
        waitFor("hobbies shown", () -> set.findViewById(R.id.setinfo_hobby_edit).getVisibility() == View.VISIBLE);
    }
}
