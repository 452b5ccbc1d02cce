package com.bravotix.benben.idea;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.R;
import com.bravotix.benben.entry.MultEntry;
import com.bravotix.benben.entry.ThinkEntry;
import com.bravotix.benben.entry.ThinkWrapsEntry;
import com.bravotix.benben.ui.main.OtherSpaceActivity;
import com.bravotix.benben.ui.main.adapter.SpacePageAdapter;
import com.bravotix.benben.ui.main.fragment.IdeaFt;

import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the idea tests: accounts of other devices, waiting with the clock running, rows of the feed. */
abstract class IdeaBase extends AppTest {

    /** Another device's logged-in HTTP client for a complete account (with a real head picture when face). */
    static OkHttpClient device(String phone, String nick, boolean face) throws Exception {
        OkHttpClient c = device();
        post(c, "/benben/yzm.php", "m", phone);
        token = post(c, "/benben/smslogin.php", "m", phone, "v", server.code(phone)).get("token").getAsString();
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("nick", nick).addFormDataPart("sex", "女").addFormDataPart("birth", "1996-06-06");
        if (face) b.addFormDataPart("file", "face.jpg", RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3}));
        try (Response r = c.newCall(new Request.Builder().url(server.url + "/benben/setuserprofile.php").post(b.build()).build()).execute()) {
            assertTrue(r.body().string().contains("\"ok\""));
        }
        post(c, "/benben/modify.php", "k", "object", "v", "想聊天");
        return c;
    }

    static String token;

    /** This device logged in as that account, with the idea tab open. */
    static Activity ideaTab(String phone, String nick, boolean face) throws Exception {
        return ideaTab(phone, nick, face, null);
    }

    /** The same, the account having published that idea before (when not null). */
    static Activity ideaTab(String phone, String nick, boolean face, String think) throws Exception {
        OkHttpClient c = device(phone, nick, face);
        if (think != null) publish(c, think, "");
        started();
        app().getSharedPreferences("userEntry", 0).edit().putString("phone", phone).putString("token", token).commit();
        Activity main = launch();
        until("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        click(main, R.id.main_tab_idea);
        return main;
    }

    static JsonObject publish(OkHttpClient c, String think, String note) throws Exception {
        return post(c, "/benben/pubthink.php", "think", think, "note", note);
    }

    /** Like waitFor, but the main looper's clock runs on (delayed posts, animations, layout). */
    static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** A finger tap: down and up on the view (a view made unclickable ignores it, unlike performClick). */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        pass(100);
    }

    /** A finger pulling the view down (pull to refresh). */
    static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 1000; y += 100) v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, 50 + y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, 1050, 0));
    }

    static List<MultEntry<ThinkWrapsEntry>> feed() { return IdeaFt.Companion.getInstance(null).getAdapter().getData(); }

    /** Index in the feed of the first group (of that type) holding an idea of the user with that nick, or -1. */
    static int groupOf(String nick, int type) {
        List<MultEntry<ThinkWrapsEntry>> d = feed();
        for (int i = 0; i < d.size(); i++)
            if (d.get(i).getItemType() == type && userIndex(d.get(i).bean, nick) >= 0) return i;
        return -1;
    }

    static int userIndex(ThinkWrapsEntry group, String nick) {
        for (int j = 0; j < group.userlist.size(); j++) if (nick.equals(group.userlist.get(j).userinfor.nick)) return j;
        return -1;
    }

    /** The bound row of the feed at that position. */
    static View row(Activity main, int position) {
        RecyclerView rv = main.findViewById(R.id.ft_idea_ry);
        rv.scrollToPosition(position);
        until("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The avatar (index i of the group row), or the "more" icon laid over the last one when more. */
    static View avatar(View row, int i, boolean more) {
        ViewGroup round = (ViewGroup) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.ap_idea_wrap)).getChildAt(i)).getChildAt(0);
        return round.getChildAt(more ? 1 : 0);
    }

    /** Taps that user's avatar in the feed and opens the space page it starts. */
    static Activity openSpace(Activity main, String nick) {
        until(nick + "'s idea in the feed", () -> groupOf(nick, 110) >= 0);
        int g = groupOf(nick, 110);
        avatar(row(main, g), userIndex(feed().get(g).bean, nick), false).performClick();
        return next(OtherSpaceActivity.class);
    }

    /** The shown page of a space screen. */
    static View page(Activity space) {
        androidx.viewpager.widget.ViewPager vp = space.findViewById(R.id.ospace_vp);
        until("the space page", () -> vp.getAdapter() != null
                && ((SpacePageAdapter) vp.getAdapter()).getList().get(vp.getCurrentItem()).getView() != null);
        return ((SpacePageAdapter) vp.getAdapter()).getList().get(vp.getCurrentItem()).getView();
    }

    static ThinkEntry entryOf(String nick, int type) {
        int g = groupOf(nick, type);
        return feed().get(g).bean.userlist.get(userIndex(feed().get(g).bean, nick));
    }
}
