/*
 * Checks both ways a session ends: the settings logout button, and a second socket login with the
 * same phone and token. assertLoggedOut requires that none of the listed userEntry keys remain,
 * that the application reports not logged in, and that OkGo's cookie store holds no cookie for the
 * server's /benben/ path. The elsewhere test starts WebSocketService by hand from the intent the
 * app queued, connects its own client to the server's socket port, sends a blogin message, and
 * expects the dialog and the logged-out state before confirming it.
 */
package com.bravotix.benben.login;

import android.app.Activity;
import androidx.appcompat.app.AlertDialog;
import android.widget.TextView;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.socket.WebSocketService;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.setting.SettingActivity;
import com.lzy.okgo.OkGo;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;

import okhttp3.HttpUrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logout [I6] and logged in elsewhere [I5]. */
public class LogoutTest extends LoginSteps {
    private static boolean hasCookies() {
        // Any cookie stored for the /benben/ URL counts as a session still held.
        return !OkGo.getInstance().getCookieJar().getCookieStore().loadCookie(HttpUrl.parse(server.url + "/benben/")).isEmpty();
    }

    private static void assertLoggedOut() {
        SharedPreferences user = app().getSharedPreferences("userEntry", 0);
        for (String key : new String[]{"token", "phone", "uid", "nick", "sex", "birth", "face"}) assertFalse(key, user.contains(key));
        assertFalse(QzApplication.Companion.get().isLogin());
        assertFalse(hasCookies());
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() throws Exception {
        Activity main = loggedIn("15100000031", "退出", "男");
        // Cookies must exist first, or the later check that they are gone would prove nothing.
        assertTrue(hasCookies());
        click(main, R.id.main_tab_mine);
        click(main, R.id.main_bar_right);
        Activity setting = next(SettingActivity.class);
        click(setting, R.id.setting_logout);
        Activity login = next(LoginActivity.class);
        assertEquals("logout", login.getIntent().getStringExtra("from"));
        // Both the main screen and settings finish, leaving only the login screen.
        assertTrue(main.isFinishing() && setting.isFinishing());
        assertLoggedOut();
    }

    @Test
    public void loginElsewhereShowsTheDialogAndGoesToLogin() throws Exception {
        String phone = "15100000032";
        Activity main = loggedIn(phone, "别处", "女");
        String token = app().getSharedPreferences("userEntry", 0).getString("token", "");
        Intent socket;
        // Started services are taken from the queue until the WebSocketService intent; any other
        // service intent before it is skipped.
        do socket = shadowOf(app()).getNextStartedService();
        while (!socket.getComponent().getClassName().equals(WebSocketService.class.getName()));
        // Robolectric does not run started services by itself, so the service is built from that
        // intent and given one start command.
        ServiceController<WebSocketService> service = Robolectric.buildService(WebSocketService.class, socket).create().startCommand(0, 1);
        WebSocketClient other = null;
        try {
            // The app's own socket login must finish first, so the test's login arrives second and
            // counts as another device.
            waitFor("the app's socket login", () -> QzApplication.Companion.get().isWebLogin());
            URI uri = URI.create(server.url.replace("http://", "ws://"));
            other = new WebSocketClient(URI.create("ws://" + uri.getHost() + ":" + (uri.getPort() + 1))) {
                public void onOpen(ServerHandshake h) {
                    // On open the client logs in with the app's stored phone and token, which the
                    // server treats as the same account logging in elsewhere.
                    send("{\"type\":\"system\",\"act\":\"blogin\",\"data\":{\"mobile\":\"" + phone + "\",\"token\":\"" + token + "\"}}");
                }
                public void onMessage(String message) {}
                public void onClose(int code, String reason, boolean remote) {}
                public void onError(Exception ex) {}
            };
            assertTrue(other.connectBlocking());
            waitFor("the other-login dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("此帐号在其他设备登录！", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            // The session is already cleared while the dialog is still showing, before it is
            // confirmed.
            assertLoggedOut();
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Activity login = next(LoginActivity.class);
            // The confirmed dialog opens login tagged otherLogin, and the main screen closes.
            assertEquals("otherLogin", login.getIntent().getStringExtra("tag"));
            waitFor("main closed", main::isFinishing);
        } finally {
            // The client and the service are closed even when an assertion fails, so they do not
            // outlive the test.
            if (other != null) other.close();
            service.destroy();
        }
    }
}
