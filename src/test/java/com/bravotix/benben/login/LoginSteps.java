package com.bravotix.benben.login;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.bravotix.benben.AppTest;
import com.bravotix.benben.R;
import com.google.gson.JsonObject;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Steps shared by the login-area tests (issue 10): another device's session, stored logins, typing, the clock. */
public abstract class LoginSteps extends AppTest {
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
    public static void loginWithCode(Activity login, String phone) {
        type(login, R.id.ft_login2_edit, phone);
        click(login, R.id.ft_login2_sure);
        waitFor("the SMS code", () -> server.code(phone) != null);
        advance(1100); // the two 500 ms slides to the code step
        type(login, R.id.ft_login2_edit, server.code(phone));
        click(login, R.id.ft_login2_sure);
    }
}
