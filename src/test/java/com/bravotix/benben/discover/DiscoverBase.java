package com.bravotix.benben.discover;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.R;
import com.google.gson.JsonObject;


import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpers of the issue-11 tests: accounts with their own sessions, VIP set by test code, list taps. */
public abstract class DiscoverBase extends AppTest {
    private static int count;

    /** An account on the server with its own logged-in HTTP session. */
    static class Acct {
        String phone, token, nick; int uid; OkHttpClient client;
        JsonObject post(String path, String... kv) throws Exception { return AppTest.post(client, path, kv); }
    }

    /** A complete account (birth given), then profile fields k, v via modify.php. */
    static Acct acct(String nick, String sex, String birth, String... kv) throws Exception {
        Acct a = new Acct();
        a.phone = String.format("1511%07d", ++count);
        a.nick = nick;
        a.client = device();
        a.post("/benben/yzm.php", "m", a.phone);
        JsonObject login = a.post("/benben/smslogin.php", "m", a.phone, "v", server.code(a.phone));
        a.token = login.get("token").getAsString();
        a.uid = login.getAsJsonObject("userinfor").get("uid").getAsInt();
        a.post("/benben/setuserprofile.php", "nick", nick, "sex", sex, "birth", birth);
        a.post("/benben/modify.php", "k", "object", "v", "想聊天");
        for (int i = 0; i < kv.length; i += 2) a.post("/benben/modify.php", "k", kv[i], "v", kv[i + 1]);
        return a;
    }

    /** The app started as that account's owner (auto-login), the tabs shown. */
    static Activity open(Acct a) throws Exception {
        started();
        app().getSharedPreferences("userEntry", 0).edit().putString("phone", a.phone).putString("token", a.token).commit();
        Activity main = launch();
        waitFor("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        return main;
    }

    /** Paid membership for 30 days: only test code grants it (the billing stand-in answers unpaid). */
    static void vip(Acct a) throws Exception {
        serverUser(a.phone, "vipUntil", System.currentTimeMillis() + 30L * 86400000L);
    }

    /** Like waitFor, but lets the clock run so animations and layout passes happen. */
    static void await(String what, BooleanSupplier condition) {
        long real = System.nanoTime() + 20_000_000_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.nanoTime() < real);
            try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    static <T extends Fragment> T fragment(Activity a, Class<T> c) {
        for (Fragment f : ((FragmentActivity) a).getSupportFragmentManager().getFragments()) if (c.isInstance(f)) return c.cast(f);
        throw new AssertionError("no " + c.getSimpleName());
    }

    /** Lays the list out and returns the row view at that adapter position. */
    static View row(RecyclerView ry, int position) {
        ry.scrollToPosition(position);
        ry.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        ry.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder h = ry.findViewHolderForAdapterPosition(position);
        assertTrue("no row " + position, h != null);
        return h.itemView;
    }

    static void tap(RecyclerView ry, int position) {
        row(ry, position).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Finds a view with that text under a root. */
    static View withText(View root, String text) {
        if (root instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) root).getText())) return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        return null;
    }

    /** Hands the finished callee's result back to the caller, as the system does. */
    static void result(Activity caller, Activity callee) {
        assertTrue("not finished", callee.isFinishing());
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity's intent, without starting it. */
    static Intent opened(Class<? extends Activity> expected) {
        Intent[] intent = new Intent[1];
        waitFor(expected.getSimpleName(), () -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertTrue("started " + intent[0].getComponent(), intent[0].getComponent().getClassName().equals(expected.getName()));
        return intent[0];
    }
}
