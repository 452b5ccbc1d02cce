/*
 * Tests of the basic-data screen reached from the Mine head. They check that nick, sex and
 * birthday dialogs save to the server and refresh the Mine tab, and that a city is picked from the
 * server's list. They also check the head image, either from the gallery or made by the AI cartoon
 * route. spin() drives a wheel in the open dialog. cropped() and square() build a picker answer
 * whose original, cropped and compressed files differ in width, so faceWidth() can tell which of
 * them the server received.
 */
package com.bravotix.benben.mine;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import androidx.recyclerview.widget.RecyclerView;

import com.aigestudio.wheelpicker.WheelPicker;
import com.bravotix.benben.R;
import com.bravotix.benben.ui.setting.PersionalDataActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I2: basic data (head, nick, sex, birthday, city). */
public class ProfileTest extends MineBase {
    /** The user spins a wheel of the open dialog to pos and lets it settle. */
    private static void spin(Activity a, int id, int pos) {
        // Starts an animated scroll; advancing the main looper's clock by a second lets it run
        // out, and computeScroll is then called by hand to apply the scroller's position to the
        // wheel.
        WheelPicker w = (WheelPicker) view(a, id);
        w.setSelectedItemPosition(pos, true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        w.computeScroll();
        w.computeScroll();
    }

    /** The picker's answer for a photo cropped square (30 px) and then compressed (20 px). */
    private static Intent cropped(File original) throws Exception {
        // The original from png() is 40 px wide, the crop 30 px and the compressed copy 20 px, so
        // the stored image's width shows which file was uploaded.
        LocalMedia m = new LocalMedia();
        m.setPath(original.getPath());
        m.setMimeType("image/png");
        m.setCut(true);
        m.setCutPath(square(original.getName() + ".crop.png", 30).getPath());
        m.setCompressed(true);
        m.setCompressPath(square(original.getName() + ".small.png", 20).getPath());
        java.util.List<LocalMedia> list = new java.util.ArrayList<>();
        list.add(m);
        // Packs the single-entry list into an intent the same way picked() does.
        return PictureSelector.putIntentResult(list);
    }

    /**
     * Writes a blank square of size×size pixels as a PNG into the cache directory.
     */
    private static File square(String name, int size) throws Exception {
        File f = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out); }
        return f;
    }

    /** The width of the face image the server now holds for that phone. */
    private static int faceWidth(String phone) throws Exception {
        // Downloads the image named by the user's current "face" value from the test server.
        byte[] data = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(server.url + "/image/" + held(phone, "face")).build()).execute().body().bytes();
        // Decoded with desktop ImageIO, which is available because the tests run on the JVM; a
        // body that is not an image makes read return null, and getWidth then throws.
        return javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(data)).getWidth();
    }

    @Test
    public void nickSexBirthReachServerAndRefreshMineTab() throws Exception {
        String phone = "15140000101";
        Activity main = mine(phone, "旧名");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        assertEquals("旧名", text(pers, R.id.pers_nick));

        click(pers, R.id.pers_nickgp);
        // A nick of only spaces counts as empty: a toast appears and the dialog stays open.
        type(pers, R.id.dlg_modify_nick_edit, "  ");
        click(pers, R.id.dlg_modify_nick_sure);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        type(pers, R.id.dlg_modify_nick_edit, "新名");
        click(pers, R.id.dlg_modify_nick_sure);
        // The new nick must reach the server, and the Mine tab in the other activity must then
        // show it.
        waitFor("nick on server", holds(phone, "nick", "新名"));
        waitFor("mine tab refreshed", () -> text(main, R.id.ft_mine_nick).equals("新名"));

        click(pers, R.id.pers_sexgp);
        click(pers, R.id.dlg_modify_sex_girl);
        click(pers, R.id.dlg_modify_sex_sure);
        waitFor("sex on server", holds(phone, "sex", "女"));

        click(pers, R.id.pers_birthgp);
        // Spinning the day wheel to position 30 and the month wheel to position 3 gives the stored
        // value "2000-4-30", with no zero padding.
        spin(pers, R.id.dlg_modify_age_day, 30);
        spin(pers, R.id.dlg_modify_age_month, 3);
        click(pers, R.id.dlg_modify_age_sure);
        waitFor("birth on server", holds(phone, "birth", "2000-4-30"));
        waitFor("age on mine tab", () -> text(main, R.id.ft_mine_age).equals(com.bravotix.benben.utils.DateUtils.dataToAge("2000-4-30") + "岁"));
    }

    @Test
    public void cityChosenFromTheServerList() throws Exception {
        String phone = "15140000102";
        Activity main = mine(phone, "城城");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        click(pers, R.id.pers_locagp);
        // The location screen is started for a result; the test launches it itself from the
        // recorded intent and later relays its result back.
        ShadowActivity.IntentForResult request = forResult(pers, "com.bravotix.benben.ui.setting.SelLocaActivity");
        Activity loca = start(request.intent);
        RecyclerView list = loca.findViewById(R.id.sel_loca_ry);
        waitFor("cities", () -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        clickRow(list, 0);
        // Tapping a row finishes the list screen and returns the city under "data".
        assertTrue(loca.isFinishing());
        String city = shadowOf(loca).getResultIntent().getStringExtra("data");
        answer(pers, request, shadowOf(loca).getResultCode(), shadowOf(loca).getResultIntent());
        assertEquals(city, text(pers, R.id.pers_loca));
        waitFor("city on server", holds(phone, "city", city));
    }

    @Test
    public void headFromGalleryOrAiCartoon() throws Exception {
        String phone = "15140000103";
        Activity main = mine(phone, "头头");
        click(main, R.id.ft_mine_head);
        Activity pers = next(PersionalDataActivity.class);
        // Keeps the server's current face so the first change can be detected.
        String before = held(phone, "face");

        click(pers, R.id.pers_headgp);
        click(pers, R.id.dlg_selhead_pt);
        answer(pers, forResult(pers, "com.luck.picture.lib."), Activity.RESULT_OK, cropped(png("head.png")));
        waitFor("face on server", () -> { try { return !held(phone, "face").equals(before); } catch (Exception e) { throw new RuntimeException(e); } });
        String gallery = held(phone, "face");
        // A width of 20 proves that the compressed file was uploaded, not the crop (30) or the
        // original (40).
        assertEquals(20, faceWidth(phone));

        // Waits out the one-second repeat-tap window before opening the head dialog again.
        Thread.sleep(1000);
        click(pers, R.id.pers_headgp);
        click(pers, R.id.dlg_selhead_ai);
        answer(pers, forResult(pers, "com.luck.picture.lib."), Activity.RESULT_OK, cropped(png("me.png")));
        // The cartoon route announces success with a toast and then stores a face that differs
        // from the gallery one.
        waitFor("cartoon made", () -> "AI头像制作成功".equals(ShadowToast.getTextOfLatestToast()));
        waitFor("cartoon face on server", () -> { try { return !held(phone, "face").equals(gallery); } catch (Exception e) { throw new RuntimeException(e); } });
        assertEquals(20, faceWidth(phone));
    }
}
