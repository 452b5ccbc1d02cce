/*
 * Robolectric tests of the idea feed, each driven by accounts on other devices made through
 * IdeaBase. One checks that ideas appear in groups, that a new idea shows only after pull to
 * refresh, and that an avatar opens that user's space. One checks that a group pages from 8 users
 * to 10 and folds back. The last checks that teen mode leaves the feed empty, even after
 * publishing.
 */
package com.bravotix.benben.idea;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.ThinkEntry;
import com.bravotix.benben.entry.ThinkWrapsEntry;
import com.bravotix.benben.ui.main.fragment.IdeaFt;
import com.bravotix.benben.utils.StorageUtil;

import org.junit.Test;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdeaFeedTest extends IdeaBase {

    @Test
    public void feedGroupsIdeasAndAnAvatarOpensThatUsersSpace() throws Exception {
        publish(device("15120000101", "阿泽", true), "想去旅行", "");
        Activity main = ideaTab("15120000102", "小鹿", false);
        until("阿泽's idea", () -> groupOf("阿泽", 110) >= 0);
        ThinkWrapsEntry group = feed().get(groupOf("阿泽", 110)).bean;
        assertEquals("想去旅行", group.think);
        until("explore groups", () -> groupOf("阿泽", 113) >= 0);
        assertEquals("想去旅行", ((TextView) row(main, groupOf("阿泽", 110)).findViewById(R.id.ap_idea_txt)).getText().toString());

        publish(device("15120000103", "小雨", true), "想运动", "");
        // An idea published after the feed loaded is absent until a refresh.
        assertEquals(-1, groupOf("小雨", 110));
        // Scrolling to row 0 first puts the list at the top, so the pull acts as refresh.
        row(main, 0);
        pull(main.findViewById(R.id.ft_idea_refresh));
        until("the refreshed feed", () -> groupOf("小雨", 110) >= 0);

        Activity space = openSpace(main, "阿泽");
        assertEquals("think", space.getIntent().getStringExtra("from"));
        assertEquals("阿泽", ((TextView) page(space).findViewById(R.id.osp_nick)).getText().toString());
    }

    @Test
    public void moreLoadsTheNextPageOfAGroup() throws Exception {
        for (int i = 0; i < 10; i++) {
            // Phones run 15120000210 to 15120000219 ("151200002" + 10..19), ten accounts in the
            // same city with the same idea.
            OkHttpClient c = device("151200002" + (10 + i), "云" + i, true);
            post(c, "/benben/modify.php", "k", "city", "v", "想法城");
            publish(c, "想去旅行", "");
        }
        Activity main = ideaTab("15120000201", "看客", false);
        until("the 想法城 group", () -> groupOf("云9", 113) >= 0);
        int g = groupOf("云9", 113);
        ThinkWrapsEntry group = feed().get(g).bean;
        assertEquals("想法城", group.think);
        // The city group shows 8 of the 10 users with more set; the more icon over avatar 7 loads
        // the other two.
        assertEquals(8, group.userlist.size());
        assertTrue(group.more);
        avatar(row(main, g), 7, true).performClick();
        until("the next page", () -> feed().get(g).bean.userlist.size() == 10);
        assertFalse(feed().get(g).bean.more);
        assertTrue(userIndex(feed().get(g).bean, "云0") >= 0);
        // the expanded group shows its collapse button, which folds it back to the first page
        until("the collapse button", () -> row(main, g).findViewById(R.id.ap_idea_unfold).getVisibility() == View.VISIBLE);
        row(main, g).findViewById(R.id.ap_idea_unfold).performClick();
        // Collapsing takes the group back to its first page of 8, with more set again.
        assertEquals(8, feed().get(g).bean.userlist.size());
        assertTrue(feed().get(g).bean.more);
    }

    @Test
    public void teenModeShowsNothing() throws Exception {
        publish(device("15120000301", "青青", true), "想听歌", "");
        // Set before the tab opens, so the feed never fills; pass runs the clock three seconds to
        // let any load finish.
        StorageUtil.setParam(app(), "youngModel", true);
        Activity main = ideaTab("15120000302", "少年", true);
        pass(3000);
        assertTrue(feed().isEmpty());
        assertEquals(1, IdeaFt.Companion.getInstance(null).getAdapter().getEmptyViewCount());

        // an idea published meanwhile leaves the list empty
        click(main, R.id.ft_idea_pub);
        // The publish button starts an activity for a result; the test answers it with a
        // ThinkEntry as if an idea had been published.
        Intent request = shadowOf(main).peekNextStartedActivityForResult().intent;
        ThinkEntry mine = new ThinkEntry();
        mine.think = "想去爬山";
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("entry", mine));
        assertTrue(feed().isEmpty());
    }
}
