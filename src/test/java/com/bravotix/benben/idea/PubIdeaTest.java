/*
 * Drives the idea publish screen end to end: each test opens the idea tab for a fresh account,
 * taps the publish button, then writes an idea, picks a suggestion or republishes the last idea.
 * openPub keeps the intent the feed started for a result in the request field, and published waits
 * for the screen to finish and returns the ThinkEntry it sent back. Tests that check the feed pass
 * that result to the main activity with receiveResult(request, ...), so openPub must run first in
 * each test. Rows are read straight from the publish adapter's data through rows and texts, and
 * each wait polls with until.
 */
package com.bravotix.benben.idea;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.MultEntry;
import com.bravotix.benben.entry.ThinkEntry;
import com.bravotix.benben.entry.ThinkTypeEntry;
import com.bravotix.benben.ui.main.OtherSpaceActivity;
import com.bravotix.benben.ui.main.PubIdeaActivity;
import com.bravotix.benben.ui.main.dialog.AddHeadDialog;
import com.bravotix.benben.ui.main.fragment.IdeaFt;
import com.bravotix.benben.ui.setting.PersionalDataActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PubIdeaTest extends IdeaBase {
    /**
     * Hint text that ends a round of suggestions: suggestions() waits for it among the type-111
     * rows, and the paging test expects it three times after four taps on next.
     */
    static final String LAST = "BenBen 提示：根据回复率仅能提供以上想法";

    /**
     * Intent the feed started for a result in the latest openPub; it is passed back to
     * receiveResult so the main activity takes the publish screen's result as the answer to its
     * own request.
     */
    private Intent request;

    /** Taps the feed's publish button and opens the publish screen it starts for a result. */
    private PubIdeaActivity openPub(Activity main) {
        // The tap waits for feed rows, so the publish screen is always opened from a tab that has
        // loaded.
        until("the feed", () -> !feed().isEmpty());
        click(main, R.id.ft_idea_pub);
        // peek leaves the launch queued, and its intent is kept so the result can be delivered
        // under it later.
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        return (PubIdeaActivity) next(PubIdeaActivity.class);
    }

    private static List<MultEntry<ThinkTypeEntry>> rows(PubIdeaActivity pub) { return pub.getAdapter().getData(); }

    private static List<String> texts(PubIdeaActivity pub, int type) {
        List<String> l = new ArrayList<>();
        // Type-110 rows give their title and every other type gives its content, in adapter order;
        // texts(pub, 111) therefore lists the hint rows' contents.
        for (MultEntry<ThinkTypeEntry> r : rows(pub)) if (r.getItemType() == type) l.add(type == 110 ? r.bean.title : r.bean.content);
        return l;
    }

    /** Waits until the suggestions have all been typed out and the closing hint shows. */
    private static void suggestions(PubIdeaActivity pub) {
        until("the suggestions", () -> texts(pub, 111).contains(LAST));
    }

    private static void write(PubIdeaActivity pub, String text) {
        ((EditText) pub.findViewById(R.id.pub_idea_edit)).setText(text);
        // pub_idea_sure2 submits whatever text was just set; a one-character text leaves the
        // screen open, as the second test shows.
        tap(pub.findViewById(R.id.pub_idea_sure2));
    }

    private static ThinkEntry published(PubIdeaActivity pub) {
        // The result code and intent are read only once the screen is finishing, and the entry
        // comes back as the Serializable extra "entry".
        until("the publish screen to close", pub::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pub).getResultCode());
        return (ThinkEntry) shadowOf(pub).getResultIntent().getSerializableExtra("entry");
    }

    @Test
    public void writtenIdeaIsPublishedAndShowsInTheFeed() throws Exception {
        Activity main = ideaTab("15120000401", "画眉", true);
        PubIdeaActivity pub = openPub(main);
        suggestions(pub);
        write(pub, "想去爬山");
        ThinkEntry e = published(pub);
        assertEquals("想去爬山", e.think);
        assertEquals("自定义", e.note);

        // Delivers the publish result to the main activity under its original request, as the
        // system does when the publish screen closes.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(pub).getResultIntent());
        // Polls until the feed has a type-110 group for this writer, then expects its entry to be
        // the new idea and flagged newpub.
        until("the idea in the feed", () -> groupOf("画眉", 110) >= 0);
        assertEquals("想去爬山", entryOf("画眉", 110).think);
        assertTrue(entryOf("画眉", 110).newpub);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ft_idea_notify).getVisibility());
    }

    @Test
    public void publishingNeedsARealHeadPicture() throws Exception {
        // The false flag gives an account for which the publish tap must raise AddHeadDialog
        // instead of starting the publish screen.
        Activity main = ideaTab("15120000501", "无头像", false);
        until("the feed", () -> !feed().isEmpty());
        click(main, R.id.ft_idea_pub);
        Dialog dlg = ShadowDialog.getLatestDialog();
        assertTrue(dlg instanceof AddHeadDialog && dlg.isShowing());
        // No activity was started for a result, so the publish screen was never opened.
        assertTrue(shadowOf(main).peekNextStartedActivityForResult() == null);
        click(main, R.id.dlg_add_head_sure);
        // Confirming the dialog opens the personal data screen and closes the dialog.
        next(PersionalDataActivity.class);
        assertFalse(dlg.isShowing());
    }

    @Test
    public void writtenIdeaNeedsTwoCharactersAndAKnownTitleGetsNoNote() throws Exception {
        Activity main = ideaTab("15120000601", "百灵", true);
        PubIdeaActivity pub = openPub(main);
        suggestions(pub);
        write(pub, "爬");
        // One second of simulated time passes, yet the one-character idea neither closes the
        // screen nor adds the received-idea hint.
        pass(1000);
        assertFalse(pub.isFinishing());
        assertFalse(texts(pub, 111).contains("BenBen已收到您的想法，正在分析中......"));

        write(pub, "想看电影");
        // With two characters the received-idea hint row is already present right after the tap.
        assertTrue(texts(pub, 111).contains("BenBen已收到您的想法，正在分析中......"));
        ThinkEntry e = published(pub);
        assertEquals("想看电影", e.think);
        // The note is empty here, while the free-text idea in the first test gets its own note.
        assertEquals("", e.note);

        // no group of that idea in the feed yet: the new group row is told to the list as a row added
        RecyclerView.Adapter<?> list = IdeaFt.Companion.getInstance(null).getAdapter();
        // told follows the item count only as notifications report it: a full refresh resets it to
        // the real count, and inserts and removes add or subtract; if the feed changed its rows
        // without telling the list, told would differ from getItemCount at the end.
        int[] told = {list.getItemCount()};
        list.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { told[0] = list.getItemCount(); }
            @Override public void onItemRangeInserted(int start, int count) { told[0] += count; }
            @Override public void onItemRangeRemoved(int start, int count) { told[0] -= count; }
        });
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(pub).getResultIntent());
        assertEquals("想看电影", feed().get(groupOf("百灵", 110)).bean.think);
        assertEquals(list.getItemCount(), told[0]);
    }

    @Test
    public void anIdeaNamedLikeAnExploreGroupJoinsItAndTheBannerOpensItsWritersSpace() throws Exception {
        OkHttpClient other = device("15120000901", "城里人", true);
        // A second device sets its city and publishes, so the main account's feed gets a type-113
        // group for that writer, which the test awaits below.
        post(other, "/benben/modify.php", "k", "city", "v", "想法城");
        publish(other, "想听歌", "");
        Activity main = ideaTab("15120000902", "喜鹊", true);
        until("the 想法城 group", () -> groupOf("城里人", 113) >= 0);
        PubIdeaActivity pub = openPub(main);
        suggestions(pub);
        // The written idea is the same text as the other writer's city.
        write(pub, "想法城");
        published(pub);
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(pub).getResultIntent());
        // After the result arrives, the publishing user must be first, at index 0, in that group's
        // users.
        assertEquals(0, userIndex(feed().get(groupOf("城里人", 113)).bean, "喜鹊"));
        // The notify banner opens the space of the user who just published.
        click(main, R.id.ft_idea_notify);
        assertEquals("喜鹊", ((OtherSpaceActivity) next(OtherSpaceActivity.class)).getCurrentUser().nick);
    }

    @Test
    public void suggestionsComeSixAtATimeUntilTheyRunOutAndOneIsPicked() throws Exception {
        Activity main = ideaTab("15120000701", "黄莺", true);
        PubIdeaActivity pub = openPub(main);
        suggestions(pub);
        // A round holds six type-110 rows, all distinct, and no type-112 rows.
        List<String> shown = texts(pub, 110);
        assertEquals(6, shown.size());
        assertEquals(6, new HashSet<>(shown).size());
        assertTrue(texts(pub, 112).isEmpty());

        // After four taps on next, the closing hint appears three times, the last hint is the
        // out-of-suggestions text, and six type-110 rows are still shown.
        for (int i = 0; i < 4; i++) click(pub, R.id.pub_idea_next);
        List<String> hints = texts(pub, 111);
        assertEquals(3, hints.stream().filter(LAST::equals).count());
        assertEquals("有完没完！没了，没了就是没了", hints.get(hints.size() - 1));
        assertEquals(6, texts(pub, 110).size());

        // p is the data index of the first type-110 row; adding the header count turns it into the
        // RecyclerView position, so data index 3 with one header is position 4.
        int p = rows(pub).indexOf(rows(pub).stream().filter(r -> r.getItemType() == 110).findFirst().get());
        RecyclerView ry = pub.findViewById(R.id.pub_idea_ry);
        int ap = p + pub.getAdapter().getHeaderLayoutCount();
        ry.scrollToPosition(ap);
        // scrollToPosition only asks for layout, so the test polls until a holder is bound at that
        // position before clicking it.
        until("the suggestion row", () -> ry.findViewHolderForAdapterPosition(ap) != null);
        ry.findViewHolderForAdapterPosition(ap).itemView.performClick();
        // Picking a row and then pub_idea_sure publishes that row's title with an empty note.
        click(pub, R.id.pub_idea_sure);
        ThinkEntry e = published(pub);
        assertEquals(rows(pub).get(p).bean.title, e.think);
        assertEquals("", e.note);
    }

    @Test
    public void lastIdeaCanBeRepublished() throws Exception {
        // The extra argument gives the account a previous idea, which the screen offers as its
        // first row, of type 113.
        Activity main = ideaTab("15120000801", "杜鹃", true, "想吃火锅");
        PubIdeaActivity pub = openPub(main);
        until("the last idea", () -> !rows(pub).isEmpty() && rows(pub).get(0).getItemType() == 113);
        assertEquals("你上次发的想法是“想吃火锅”，你想：", rows(pub).get(0).bean.title);
        RecyclerView ry = pub.findViewById(R.id.pub_idea_ry);
        // The first data row sits right after any headers, so its adapter position equals the
        // header count.
        int ap = pub.getAdapter().getHeaderLayoutCount();
        // Polls until that row is bound and its first choice shows the full republish text, since
        // clicking earlier could hit a row still being filled.
        until("the choices typed out", () -> ry.findViewHolderForAdapterPosition(ap) != null && "重发一次".contentEquals(
                ((TextView) ry.findViewHolderForAdapterPosition(ap).itemView.findViewById(R.id.pubidea_head_sel1)).getText()));
        TextView again = ry.findViewHolderForAdapterPosition(ap).itemView.findViewById(R.id.pubidea_head_sel1);
        again.performClick();
        ThinkEntry e = published(pub);
        assertEquals("想吃火锅", e.think);
        // The republished entry must carry a nonzero id.
        assertNotEquals(0, e.id);
    }
}
