/*
 * Robolectric tests of the other-user space screen, run against the test server: reaching it from
 * the Discover grid, paging through it, the chat, favourite and 沾光 actions, the visitor and 沾光
 * lists, and questions sent from the ask screen and received over the WebSocket service. Each test
 * makes accounts with acct, opens the main screen as one of them with open, and then drives the
 * views with the inherited helpers (click, tap, next, opened, await). It checks each result twice:
 * once on screen and once in server state read back through Acct.post or the local MainDBManager
 * rows. The static helpers here (page, text, listed, fromDiscover) are shared by the tests.
 */
package com.bravotix.benben.discover;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.entry.UserEntry;
import com.bravotix.benben.greendao.utils.MainDBManager;
import com.bravotix.benben.ui.chat.ChatActivity;
import com.bravotix.benben.ui.main.AskUserActivity;
import com.bravotix.benben.ui.main.OtherSpaceActivity;
import com.bravotix.benben.ui.main.UserListPage;
import com.bravotix.benben.ui.main.VisitorActivity;
import com.bravotix.benben.ui.main.fragment.DiscoverFt;
import com.bravotix.benben.ui.setting.MediaPreviewActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import com.bravotix.benben.socket.WebSocketService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** F1 other users' spaces, F2 visitors and 沾光 lists, E3 asking questions. */
public class SpaceTest extends DiscoverBase {
    /** The page now shown, once its views exist. */
    static View page(OtherSpaceActivity sp) {
        ViewPager vp = sp.findViewById(R.id.ospace_vp);
        // A one-slot array lets the polling lambda hand out the view it found, since a lambda
        // cannot assign a local variable; the current item is read again on every poll.
        View[] v = new View[1];
        await("the page", () -> (v[0] = sp.adapter.getList().get(vp.getCurrentItem()).getView()) != null);
        return v[0];
    }

    /**
     * Casts the found view to TextView, so an id that belongs to another kind of view fails with
     * ClassCastException.
     */
    static String text(View page, int id) { return ((TextView) page.findViewById(id)).getText().toString(); }

    static boolean listed(JsonArray list, int uid) {
        // Each element must be an object with a "user" object holding "uid", or Gson throws; an
        // empty array gives false.
        for (JsonElement e : list) if (e.getAsJsonObject().getAsJsonObject("user").get("uid").getAsInt() == uid) return true;
        return false;
    }

    /** Opens the space of `who` from the Discover grid. */
    static OtherSpaceActivity fromDiscover(Activity main, Acct who) {
        DiscoverFt ft = fragment(main, DiscoverFt.class);
        // The grid loads asynchronously, so the loop below runs only after the account is known to
        // be in the adapter; it then stops at the first row with that uid.
        await("discover", () -> ft.adapter.getData().stream().anyMatch(u -> u.uid == who.uid));
        int p = 0;
        while (ft.adapter.getData().get(p).uid != who.uid) p++;
        tap((RecyclerView) main.findViewById(R.id.ft_discover_ry), p);
        return (OtherSpaceActivity) next(OtherSpaceActivity.class);
    }

    @Test
    public void spacePagesThroughTheListRecordsEachVisitAndHidesHiddenProfiles() throws Exception {
        Acct open = acct("空间甲", "女", "1995-01-01", "height", "165");
        Acct hidden = acct("空间乙", "女", "1995-01-01", "height", "170");
        hidden.post("/benben/usershowpermit.php", "d", "不允许");
        // A three-byte JPEG body uploaded for the open account, so its space has exactly one
        // photo; the preview later expects a list of size 1.
        okhttp3.RequestBody photo = new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM).addFormDataPart("file", "a.jpg",
                okhttp3.RequestBody.create(okhttp3.MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build();
        open.client.newCall(new okhttp3.Request.Builder().url(server.url + "/benben/addpic.php").post(photo).build()).execute().close();
        Acct me = acct("访客", "男", "1990-01-01");
        OtherSpaceActivity sp = fromDiscover(open(me), hidden);
        View p = page(sp);
        assertEquals("空间乙", text(p, R.id.osp_nick));
        // The hidden account turned off showing its profile at 73, so its height reads "不可见" while
        // the open one shows "165cm".
        assertEquals("不可见", text(p, R.id.osp_height_txt));
        // The test expects the page after the hidden account to be the open account's.
        click(sp, R.id.ospace_right_arrow);
        p = page(sp);
        assertEquals(open.uid, sp.getCurrentUser().uid);
        assertEquals("165cm", text(p, R.id.osp_height_txt));
        p.findViewById(R.id.osp_img1).performClick();
        Intent preview = opened(MediaPreviewActivity.class);
        assertEquals("other", preview.getStringExtra("from"));
        assertEquals(1, ((List<?>) preview.getSerializableExtra("data")).size());
        // The default passed is true, so reading false proves the screen put the extra in.
        assertFalse(preview.getBooleanExtra("isMine", true));
        // Both spaces were viewed, one on opening and one on paging, so each owner's visit list
        // must name me. The lambda wraps the checked exception because it cannot throw one.
        await("visits recorded", () -> {
            try {
                return listed(open.post("/benben/visitlist.php", "b", "0").getAsJsonArray("list"), me.uid)
                        && listed(hidden.post("/benben/visitlist.php", "b", "0").getAsJsonArray("list"), me.uid);
            } catch (Exception e) { throw new RuntimeException(e); }
        });
    }

    @Test
    public void chatFavouriteAndZhanguangFollowTheirRules() throws Exception {
        Acct plain = acct("普通女", "女", "1996-06-06");
        Acct member = acct("会员女", "女", "1996-06-06");
        vip(member);
        Acct me = acct("沾光者", "男", "1990-01-01");
        Activity main = open(me);
        OtherSpaceActivity sp = fromDiscover(main, plain);
        // A plain account shows no 沾光 button; the member account's space later shows it.
        assertEquals(View.GONE, page(sp).findViewById(R.id.osp_zg).getVisibility());

        click(sp, R.id.ospace_chat);
        // The chat screen gets the viewed user as a MainInfoBean extra under "bean".
        assertEquals(plain.uid, (int) ((com.bravotix.benben.greendao.entry.MainInfoBean) opened(ChatActivity.class).getSerializableExtra("bean")).getUid());
        click(sp, R.id.ospace_morefunc);
        sp.funcView.findViewById(R.id.pop_space_like).performClick();
        await("favourite", () -> sp.getCurrentUser().loveit);
        assertTrue(me.post("/benben/getuserspace.php", "u", "" + plain.uid).getAsJsonObject("userinfor").get("loveit").getAsBoolean());
        click(sp, R.id.ospace_morefunc);
        // Once favourited, the same popup entry is relabelled to remove, and a second tap clears
        // loveit.
        assertEquals("移出最爱", ((TextView) sp.funcView.findViewById(R.id.pop_space_like)).getText().toString());
        sp.funcView.findViewById(R.id.pop_space_like).performClick();
        await("removed", () -> !sp.getCurrentUser().loveit);
        // Opening the chat at 109 made a local main-list row for her; after unfavouriting, that
        // row stays with type "temporal".
        assertEquals("temporal", MainDBManager.getInstance(sp).queryMainUser("" + plain.uid).getType());
        sp.finish();

        OtherSpaceActivity vipSpace = fromDiscover(main, member);
        View zg = page(vipSpace).findViewById(R.id.osp_zg);
        assertEquals(View.VISIBLE, zg.getVisibility());
        assertEquals("沾光", ((TextView) zg).getText().toString());
        zg.performClick();
        // Tapping 沾光 changes its label to "已沾光" and leaves the view unclickable, and the server's
        // 沾光 list of the member then names me.
        await("沾光 done", () -> "已沾光".contentEquals(((TextView) zg).getText()));
        assertFalse("only once", zg.isClickable());
        assertTrue(listed(member.post("/benben/zhanguanglist.php").getAsJsonArray("list"), me.uid));
        // no chat was ever opened with her, so there is no chat row to set back
        click(vipSpace, R.id.ospace_morefunc);
        vipSpace.funcView.findViewById(R.id.pop_space_like).performClick();
        await("favourite", () -> vipSpace.getCurrentUser().loveit);
        click(vipSpace, R.id.ospace_morefunc);
        vipSpace.funcView.findViewById(R.id.pop_space_like).performClick();
        await("removed", () -> !vipSpace.getCurrentUser().loveit);
        // Unlike the plain account, no chat row exists here, so unfavouriting leaves no local row
        // at all.
        assertNull(MainDBManager.getInstance(vipSpace).queryMainUser("" + member.uid));

        // one's own page in a list: no chat, no ask
        List<UserEntry> self = new ArrayList<>();
        self.add(((QzApplication) app()).getUserEntry());
        // The shared static list is set to the logged-in user's own entry before the space screen
        // is started with no extras.
        UserListPage.data = self;
        OtherSpaceActivity own = (OtherSpaceActivity) start(new Intent(app(), OtherSpaceActivity.class));
        assertEquals(View.GONE, own.findViewById(R.id.ospace_ask).getVisibility());
        click(own, R.id.ospace_chat);
        // Null means the chat tap started no activity on one's own page.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void visitorsPageByItemsLoadedAndBothListsOpenSpaces() throws Exception {
        Acct me = acct("被访", "女", "1994-04-04");
        vip(me);
        List<Acct> vs = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            vs.add(acct("来访" + i, "男", "1990-01-01"));
            // Fetching my space as each visitor records a visit, in creation order, so vs.get(11)
            // is the newest visitor.
            vs.get(i).post("/benben/getuserspace.php", "u", "" + me.uid);
        }
        Acct second = vs.get(11);
        second.post("/benben/zhanguang.php", "u", "" + me.uid);
        Activity main = open(me);
        click(main, R.id.main_tab_mine);
        click(main, R.id.ft_mine_visitor);
        VisitorActivity visitors = (VisitorActivity) next(VisitorActivity.class);
        // The first page holds 10 of the 12 visitors, newest first: index 0 is vs.get(11), index 1
        // is vs.get(10).
        await("visitors", () -> visitors.adapter.getData().size() == 10);
        assertEquals(second.uid, visitors.adapter.getData().get(0).user.uid);
        RecyclerView ry = visitors.findViewById(R.id.visitor_ry);
        row(ry, 10); // scrolled to the end: the load-more row asks for the next page
        await("the next page", () -> visitors.adapter.getData().size() == 12);
        // After the second page arrives the list is 12 long, and the oldest visitor, vs.get(0), is
        // last at index 11.
        assertEquals(vs.get(0).uid, visitors.adapter.getData().get(11).user.uid);
        tap(ry, 1);
        OtherSpaceActivity sp = (OtherSpaceActivity) next(OtherSpaceActivity.class);
        // Tapping row 1 opens the space of vs.get(10), the second-newest visitor.
        assertEquals(vs.get(10).uid, sp.getCurrentUser().uid);

        // With "from" set to "mine" the 沾光 button reads "沾光的人" and opens a list of those who did
        // 沾光; here that is only the account from 159.
        OtherSpaceActivity mine = (OtherSpaceActivity) start(new Intent(app(), OtherSpaceActivity.class).putExtra("from", "mine"));
        View zg = page(mine).findViewById(R.id.osp_zg);
        assertEquals("沾光的人", ((TextView) zg).getText().toString());
        zg.performClick();
        VisitorActivity list = (VisitorActivity) next(VisitorActivity.class);
        await("沾光的人", () -> list.adapter.getData().size() == 1);
        assertEquals(second.uid, list.adapter.getData().get(0).user.uid);
    }

    @Test
    public void askSendsOneToThreeQuestionsAndNotesTheRequest() throws Exception {
        Acct her = acct("提问对象", "女", "1997-07-07");
        Activity main = open(acct("提问者", "男", "1991-01-01"));
        OtherSpaceActivity sp = fromDiscover(main, her);
        click(sp, R.id.ospace_ask);
        AskUserActivity ask = (AskUserActivity) next(AskUserActivity.class);
        RecyclerView ry = ask.findViewById(R.id.ask_user_ry);
        await("questions", () -> ask.adapter.getData().size() >= 4);
        click(ask, R.id.ask_user_sure);
        // Confirming with nothing selected is refused with a toast.
        assertEquals("请先选择至少一个问题", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 4; i++) tap(ry, i);
        // Four taps select three questions; the fourth is refused with a toast.
        assertEquals("最多选3个问题哦", ShadowToast.getTextOfLatestToast());
        tap(ry, 1); // unselected again
        // Indices 0 and 2 stay selected, so two questions go out, and the local row for her
        // records a count of 2.
        click(ask, R.id.ask_user_sure);
        await("sent", ask::isFinishing);
        assertEquals("提问已发送", ShadowToast.getTextOfLatestToast());
        assertEquals("你向\"提问对象\"发出了2个了解请求", MainDBManager.getInstance(ask).queryMainUser("" + her.uid).getMsg());
    }

    @Test
    public void theAskedUserGetsTheQuestionsFromTheSocket() throws Exception {
        Acct asker = acct("来问", "男", "1990-01-01");
        Acct me = acct("被问", "女", "1996-01-01");
        open(me);
        // Opening the main screen as me queues a start of WebSocketService; its intent is reused
        // to build and start the service.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(WebSocketService.class.getName(), started.getComponent().getClassName());
        ServiceController<WebSocketService> socket = Robolectric.buildService(WebSocketService.class, started).create().startCommand(0, 1);
        try {
            // The question request sent by the other account must arrive through the socket and
            // show up as a local main-list row for the asker.
            asker.post("/benben/askother.php", "u", "" + me.uid, "ids", "1,2");
            await("the question request", () -> {
                com.bravotix.benben.greendao.entry.MainInfoBean b = MainDBManager.getInstance(app()).queryMainUser("" + asker.uid);
                return b != null && "[互动问答]".equals(b.getMsg());
            });
        } finally {
            // The service is destroyed even when the wait times out.
            socket.destroy();
        }
    }
}
