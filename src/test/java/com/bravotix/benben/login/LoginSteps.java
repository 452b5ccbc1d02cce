package com.bravotix.benben.login;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.R;
import com.google.gson.JsonObject;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the login-area tests (issue 10): another device's session, stored logins, typing, the clock. */
abstract class LoginSteps extends AppTest {
    /** A client with its own cookie jar, as another device. */
    static OkHttpClient device() {
        Map<String, List<Cookie>> jar = new HashMap<>();
        return new OkHttpClient.Builder().cookieJar(new CookieJar() {
            public void saveFromResponse(HttpUrl url, List<Cookie> cookies) { jar.put(url.host(), cookies); }
            public List<Cookie> loadForRequest(HttpUrl url) { return jar.getOrDefault(url.host(), new ArrayList<>()); }
        }).build();
    }

    /** Code login on that device (no profile yet); returns the answer. */
    static JsonObject codeLogin(OkHttpClient device, String phone) throws Exception {
        post(device, "/benben/yzm.php", "m", phone);
        return post(device, "/benben/smslogin.php", "m", phone, "v", server.code(phone));
    }

    /** The phone and token as a former login left them on this phone. */
    static void stored(String phone, String token) {
        app().getSharedPreferences("userEntry", 0).edit().putString("phone", phone).putString("token", token).commit();
    }

    /** The account as the server now holds it (auto-login with the token the app stored). */
    static JsonObject serverUser(String phone) throws Exception {
        String token = app().getSharedPreferences("userEntry", 0).getString("token", "");
        return post(device(), "/benben/alogin.php", "m", phone, "t", token).getAsJsonObject("userinfor");
    }

    static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void assertToast(String text) {
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /** Phone step then code step of LoginFt2 (agreement already ticked), with the code the server logged. */
    static void loginWithCode(Activity login, String phone) {
        type(login, R.id.ft_login2_edit, phone);
        click(login, R.id.ft_login2_sure);
        waitFor("the SMS code", () -> server.code(phone) != null);
        advance(1100); // the two 500 ms slides to the code step
        type(login, R.id.ft_login2_edit, server.code(phone));
        click(login, R.id.ft_login2_sure);
    }

    /** Activities of earlier tests stay registered on the static EventBus; drop them before a test posts app-wide events. */
    @SuppressWarnings("unchecked")
    static void dropOldSubscribers() throws Exception {
        Field f = EventBus.class.getDeclaredField("typesBySubscriber");
        f.setAccessible(true);
        for (Object s : new ArrayList<>(((Map<Object, ?>) f.get(EventBus.getDefault())).keySet())) EventBus.getDefault().unregister(s);
    }
}
