/*
 * Checks that the app's push registration reaches the backend: the user's device token ends up on
 * the server and the alias is bound to the user's uid. One case has registration finish before
 * login, another after it. Logging out must delete the alias. Each test drives the real screens
 * with helpers inherited from BuyTest, then checks the PushHelper log lines, the recorded server
 * calls and the user's push map on the server.
 */
package com.bravotix.benben.buy;

import android.app.Activity;
import android.view.View;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.login.LoginSteps;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.main.GuideActivity;
import com.bravotix.benben.ui.main.MainActivity;
import com.bravotix.benben.ui.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushTest extends BuyTest {

    /**
     * ShadowLog keeps every line logged during the test, so a match can come from any earlier
     * point in it, not only from the latest step.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PushHelper").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** The server holds this device's token for the user, and the alias is bound to the user's uid. */
    private static void tokenAndAliasOf(String phone) throws Exception {
        QzApplication qz = (QzApplication) app();
        // Polls until the server's push map for the user holds exactly the token the app received;
        // serverUser's checked exception is rethrown unchecked because the lambda may not throw
        // it.
        waitFor("the token on the server", () -> {
            try {
                return qz.getUmengToken().equals(((Map<?, ?>) serverUser(phone, "push", null)).get("umengtoken"));
            } catch (Exception e) { throw new RuntimeException(e); }
        });
        // The alias must equal the uid written as a decimal string, read back from the
        // alias_benben preference.
        String uid = String.valueOf(qz.getUserEntry().uid);
        waitFor("the alias", () -> uid.equals(app().getSharedPreferences("upush_standin", 0).getString("alias_benben", null)));
    }

    @Test
    public void registrationBeforeLoginReportsTheTokenOnceTheUserIsShownAgainAfterARestart() throws Exception {
        String phone = "15150000022";
        account(phone, "先推", "女");
        QzApplication qz = (QzApplication) app();
        Activity main = launch();
        // Registration has not succeeded before the permission dialog is confirmed; only the click
        // below lets it run.
        assertFalse(qz.getUpushRegistSuccess());
        click(main, R.id.dlg_permission_sure);
        waitFor("the push registration", qz::getUpushRegistSuccess);
        // The token is 44 characters long, and since nobody is logged in yet, no alias is set and
        // no umengtoken call has reached the server.
        assertEquals(44, qz.getUmengToken().length());
        assertFalse(logged("setAlias"));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("umengtoken")));

        click(next(GuideActivity.class), R.id.guide_skip);
        Activity login = next(LoginActivity.class);
        waitFor("the phone step", () -> login.findViewById(R.id.ft_login2_edit) != null);
        click(login, R.id.ft_login2_rule);
        LoginSteps.loginWithCode(login, phone);
        Activity home = next(MainActivity.class);
        waitFor("the tabs", () -> home.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        tokenAndAliasOf(phone);

        // a restart with the stored login: the new process registers before the auto-login answers
        ((Map<?, ?>) serverUser(phone, "push", null)).clear();
        app().getSharedPreferences("upush_standin", 0).edit().remove("alias_benben").commit();
        qz.setUserEntry(null);
        qz.setLogin(false);
        qz.setUpushRegistSuccess(false);
        qz.initUm(false);
        waitFor("the push registration", qz::getUpushRegistSuccess);
        // Relaunching the main screen performs the stored login, and only after that can the token
        // and the alias go out.
        Activity again = launch();
        waitFor("the tabs", () -> again.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        tokenAndAliasOf(phone);
    }

    @Test
    public void loggedInRegistrationSendsTheTokenAndSetsTheAliasLogoutDeletesIt() throws Exception {
        Activity main = loggedIn("15150000021", "小推", "男");
        int uid = ((QzApplication) app()).getUserEntry().uid;
        ((QzApplication) app()).initUm(false); // the SDK setup that consent runs
        // With a user already logged in, the setup sends the token right away: the umengtoken call
        // is answered ok and the server keeps a 44-character token.
        assertEquals("ok", answer("umengtoken").get("stat").getAsString());
        assertEquals(44, ((Map<?, ?>) serverUser("15150000021", "push", null)).get("umengtoken").toString().length());
        // The trailing space after the uid keeps uid 12 from matching a line about uid 123; both
        // the request line and its success line must be present.
        waitFor("the alias", () -> logged("setAlias uid" + uid + " ") && logged("true msg:alias " + uid + " set"));

        // Logging out from the settings screen must log that the alias for the same uid was
        // deleted.
        fromMine(main, R.id.main_bar_right);
        Activity setting = next(SettingActivity.class);
        click(setting, R.id.setting_logout);
        waitFor("the alias deleted", () -> logged("deleteAlias true msg:alias " + uid + " deleted"));
    }
}
