package com.bravotix.benben.buy;

import android.app.Activity;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.ui.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PushTest extends BuyTest {

    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("PushHelper").stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void registrationAfterConsentKeepsTheTokenUntilLogin() {
        Activity main = launch();
        assertFalse(((QzApplication) app()).getUpushRegistSuccess());
        click(main, R.id.dlg_permission_sure);
        waitFor("the push registration", () -> ((QzApplication) app()).getUpushRegistSuccess());
        assertEquals(44, ((QzApplication) app()).getUmengToken().length());
        assertFalse(String.valueOf(ShadowLog.getLogsForTag("PushHelper").stream().map(l -> l.msg).collect(java.util.stream.Collectors.toList())), logged("setAlias"));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("umengtoken")));
    }

    @Test
    public void loggedInRegistrationSendsTheTokenAndSetsTheAliasLogoutDeletesIt() throws Exception {
        Activity main = loggedIn("15150000021", "小推", "男");
        int uid = ((QzApplication) app()).getUserEntry().uid;
        ((QzApplication) app()).initUm(false); // the SDK setup that consent runs
        assertEquals("ok", answer("umengtoken").get("stat").getAsString());
        assertEquals(44, ((Map<?, ?>) serverUser("15150000021", "push", null)).get("umengtoken").toString().length());
        waitFor("the alias", () -> logged("setAlias uid" + uid + " ") && logged("true msg:alias " + uid + " set"));

        fromMine(main, R.id.main_bar_right);
        Activity setting = next(SettingActivity.class);
        click(setting, R.id.setting_logout);
        waitFor("the alias deleted", () -> logged("deleteAlias true msg:alias " + uid + " deleted"));
    }
}
