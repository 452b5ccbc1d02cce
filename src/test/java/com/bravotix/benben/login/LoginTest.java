/*
 * Drives phone-code login through LoginActivity. loginScreen launches the app and waits until the
 * phone step's input exists; tests then tick the agreement by clicking ft_login2_rule, type into
 * the single input field and read the SMS code the test server logged. One test takes a complete
 * account to MainActivity, one checks the input rules, the resend countdown and a wrong code, and
 * one checks routing to the profile form or the aim step by what the account lacks.
 */
package com.bravotix.benben.login;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.main.MainActivity;

import org.junit.Test;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Phone-code login [B1]: agreement tick, phone check, code countdown, wrong code, routing by profile. */
public class LoginTest extends LoginSteps {
    private static Activity loginScreen() throws Exception {
        started();
        launch();
        Activity login = next(LoginActivity.class);
        // The phone step is added after the activity starts, so its input is polled for.
        waitFor("the phone step", () -> login.findViewById(R.id.ft_login2_edit) != null);
        return login;
    }

    @Test
    public void codeLoginOfACompleteAccountOpensTheTabs() throws Exception {
        String phone = "15100000011";
        account(phone, "验证", "男");
        Activity login = loginScreen();
        // Clicking the rule view ticks the agreement, which loginWithCode expects to be done
        // already.
        click(login, R.id.ft_login2_rule);
        loginWithCode(login, phone);
        Activity main = next(MainActivity.class);
        waitFor("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        // Login closes behind the tabs, the phone is stored, the nick matches the server, and uid
        // is stored as an int.
        assertTrue(login.isFinishing());
        assertEquals(phone, app().getSharedPreferences("userEntry", 0).getString("phone", ""));
        assertEquals("验证", serverUser(phone).get("nick").getAsString());
        assertTrue(app().getSharedPreferences("userEntry", 0).getAll().get("uid") instanceof Integer);
    }

    @Test
    public void phoneCheckTickCountdownAndWrongCode() throws Exception {
        String phone = "15100000012";
        Activity login = loginScreen();
        type(login, R.id.ft_login2_edit, phone);
        click(login, R.id.ft_login2_sure);
        // The agreement check comes first: with a valid phone but no tick, the tap only raises
        // this toast.
        assertToast("请您阅读《用户协议》与《隐私政策》后并勾选同意按钮才能登录");
        click(login, R.id.ft_login2_rule);
        type(login, R.id.ft_login2_edit, "");
        click(login, R.id.ft_login2_sure);
        assertToast("请输入手机号");
        // Ten digits fail the phone check, and the server logs no code for the real phone.
        type(login, R.id.ft_login2_edit, "1510000001");
        click(login, R.id.ft_login2_sure);
        assertToast("请输入正确的手机号");
        assertNull(server.code(phone));

        type(login, R.id.ft_login2_edit, phone);
        click(login, R.id.ft_login2_sure);
        waitFor("the SMS code", () -> server.code(phone) != null);
        String first = server.code(phone);
        // 1.1 s of simulated time covers the slides to the code step, after which the resend view
        // shows the countdown.
        advance(1100);
        TextView again = login.findViewById(R.id.ft_login2_getcode);
        assertEquals(View.VISIBLE, again.getVisibility());
        // The regex accepts (50s) to (59s): the counter is already running and below 60.
        assertTrue(again.getText().toString(), again.getText().toString().matches("\\(5\\ds\\)"));
        click(login, R.id.ft_login2_getcode);
        // A real sleep gives any request the tap might start time to reach the server before the
        // code is compared.
        Thread.sleep(300);
        assertEquals("no resend during the countdown", first, server.code(phone));
        // After another 60 s of simulated time the button shows the retry text and a tap sends a
        // fresh code.
        advance(60000);
        assertEquals("重新获取", again.getText().toString());
        click(login, R.id.ft_login2_getcode);
        waitFor("a new code", () -> !first.equals(server.code(phone)));

        // Appending a digit makes the code wrong; the refusal toast is awaited and no activity is
        // started.
        type(login, R.id.ft_login2_edit, server.code(phone) + "1");
        click(login, R.id.ft_login2_sure);
        waitFor("the refusal", () -> "验证码错误".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void codeLoginRoutesToProfileOrAimByWhatIsMissing() throws Exception {
        Activity login = loginScreen();
        click(login, R.id.ft_login2_rule);
        loginWithCode(login, "15100000013");
        waitFor("the profile form", () -> login.findViewById(R.id.ft_regist_next) != null);

        OkHttpClient device = device();
        // A second account gets a profile from another device but no aim, then logs in through a
        // fresh LoginActivity started with from=logout.
        codeLogin(device, "15100000014");
        post(device, "/benben/setuserprofile.php", "nick", "无目的", "sex", "男", "birth", "1990-1-2");
        Activity again = start(new Intent(app(), LoginActivity.class).putExtra("from", "logout"));
        waitFor("the phone step", () -> again.findViewById(R.id.ft_login2_edit) != null);
        click(again, R.id.ft_login2_rule);
        loginWithCode(again, "15100000014");
        waitFor("the aim step", () -> again.findViewById(R.id.ft_aim_next) != null);
    }
}
