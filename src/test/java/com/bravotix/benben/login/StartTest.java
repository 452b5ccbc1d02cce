/*
 * Covers the path from launch to the tabs: the first-start consent dialog, the guide shown once
 * per app version, and auto-login from a stored phone and token. State is kept in two preference
 * files and in the QzApplication flags that qz() reads. permissionAgreement holds the consent flag
 * isFirst and the guide's vscode, and userEntry holds the session. Tests call setLogin(false)
 * before each relaunch that should go through login again, and they change vscode to bring the
 * guide back.
 */
package com.bravotix.benben.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bravotix.benben.QzApplication;
import com.bravotix.benben.R;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.main.GuideActivity;
import com.bravotix.benben.ui.main.MainActivity;
import com.bravotix.benben.ui.setting.AgreementActivity;
import com.google.gson.JsonObject;
import com.lzy.okgo.OkGo;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.OkHttpClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** First start consent [A1], guide [A2], auto-login [A3]. */
public class StartTest extends LoginSteps {
    private static QzApplication qz() {
        return QzApplication.Companion.get();
    }

    private static int versionCode() throws Exception {
        return app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode;
    }

    @Test
    public void consentLinksOpenTheAgreementsAndAgreeingRunsTheSdkSetupOnce() throws Exception {
        Activity main = launch();
        Dialog consent = ShadowDialog.getLatestDialog();
        TextView content = consent.findViewById(R.id.content);
        Set<String> opened = new HashSet<>();
        // Each span in the consent text must open AgreementActivity, and the set of "from" values
        // must be exactly agreement and privacy.
        for (ClickableSpan link : ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class)) {
            link.onClick(content);
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertEquals(AgreementActivity.class.getName(), started.getComponent().getClassName());
            opened.add(started.getStringExtra("from"));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("agreement", "privacy")), opened);

        // Half a second passes without push setup while consent is still pending.
        advance(500);
        assertFalse("push set up before consent", qz().getUpushRegistSuccess());
        click(main, R.id.dlg_permission_sure);
        assertFalse(consent.isShowing());
        // Agreeing stores isFirst as false, and push setup then completes.
        assertFalse(app().getSharedPreferences("permissionAgreement", 0).getBoolean("isFirst", true));
        waitFor("push set up after consent", () -> qz().getUpushRegistSuccess());
        next(GuideActivity.class);

        launch();
        // The latest dialog is still the first one, so the second launch showed no new consent
        // dialog.
        assertSame("consent asked again", consent, ShadowDialog.getLatestDialog());
        next(GuideActivity.class);
    }

    @Test
    public void guideOncePerVersionThenAutoLogin() throws Exception {
        String phone = "15100000001";
        // A stored session plus consent already given makes the launch go to the guide and then to
        // the tabs.
        stored(phone, account(phone, "引导", "男"));
        app().getSharedPreferences("permissionAgreement", 0).edit().putBoolean("isFirst", false).commit();

        launch();
        Activity guide = next(GuideActivity.class);
        click(guide, R.id.guide_skip);
        Activity first = next(MainActivity.class);
        waitFor("the tabs after skip", () -> first.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        // Skipping the guide stores the current version code as vscode.
        assertEquals(versionCode(), app().getSharedPreferences("permissionAgreement", 0).getInt("vscode", -1));

        // Storing an older version code makes the next launch show the guide again.
        app().getSharedPreferences("permissionAgreement", 0).edit().putInt("vscode", versionCode() - 1).commit();
        qz().setLogin(false);
        launch();
        guide = next(GuideActivity.class);
        ViewPager pager = guide.findViewById(R.id.guide_vp);
        // The guide has five pages, and the enter button stays hidden until the last page, index
        // 4, is shown.
        assertEquals(5, pager.getAdapter().getCount());
        View enter = guide.findViewById(R.id.guide_btn);
        assertTrue(enter.getVisibility() != View.VISIBLE);
        pager.setCurrentItem(4, false);
        advance(100);
        assertEquals(View.VISIBLE, enter.getVisibility());
        click(guide, R.id.guide_btn);
        Activity main = next(MainActivity.class);
        waitFor("the tabs after the guide", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        assertEquals(versionCode(), app().getSharedPreferences("permissionAgreement", 0).getInt("vscode", -1));

        // With vscode now current, the launch goes straight to the tabs and starts no other
        // activity.
        qz().setLogin(false);
        Activity again = launch();
        waitFor("the tabs without the guide", () -> again.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void autoLoginOfACompleteProfileStoresItWithUidAnInt() throws Exception {
        loggedIn("15100000002", "自动", "女");
        Object uid = app().getSharedPreferences("userEntry", 0).getAll().get("uid");
        // uid must be stored as an Integer equal to the server's uid.
        assertTrue("uid stored as " + uid, uid instanceof Integer);
        assertEquals(serverUser("15100000002").get("uid").getAsInt(), uid);
        assertEquals("自动", app().getSharedPreferences("userEntry", 0).getString("nick", ""));
    }

    @Test
    public void autoLoginOfAnIncompleteProfileGoesOnWithTheProfileSteps() throws Exception {
        String phone = "15100000003";
        OkHttpClient device = device();
        stored(phone, codeLogin(device, phone).get("token").getAsString());
        started();
        launch();
        Activity login = next(LoginActivity.class);
        // Auto-login of an unfinished profile passes from=wel and the user bean to LoginActivity.
        assertEquals("wel", login.getIntent().getStringExtra("from"));
        assertNotNull(login.getIntent().getSerializableExtra("bean"));
        waitFor("the profile form", () -> login.findViewById(R.id.ft_regist_next) != null);

        // Once the server holds the profile, the next launch skips the form and lands on the aim
        // step.
        post(device, "/benben/setuserprofile.php", "nick", "半途", "sex", "女", "birth", "1996-6-6");
        qz().setLogin(false);
        launch();
        Activity aim = next(LoginActivity.class);
        waitFor("the aim step", () -> aim.findViewById(R.id.ft_aim_next) != null);
    }

    @Test
    public void refusedTokenGoesToLoginAndOnlyABanIsToasted() throws Exception {
        String phone = "15100000004";
        String token = account(phone, "被封", "男");
        started();
        // Prefixing a 0 spoils the stored token: the launch goes to login with no toast.
        stored(phone, "0" + token);
        launch();
        next(LoginActivity.class);
        assertNull(ShadowToast.getTextOfLatestToast());

        int uid = serverUserWith(phone, token).get("uid").getAsInt();
        // Three other accounts each report this uid; the correct token is then stored and the
        // launch must toast the ban message.
        for (int i = 5; i <= 7; i++) {
            OkHttpClient reporter = device();
            codeLogin(reporter, "1510000000" + i);
            post(reporter, "/benben/addblackandreport.php", "u", String.valueOf(uid), "t", "骚扰");
        }
        stored(phone, token);
        launch();
        next(LoginActivity.class);
        assertToast("你被封号了");
    }

    private static JsonObject serverUserWith(String phone, String token) throws Exception {
        return post(device(), "/benben/alogin.php", "m", phone, "t", token).getAsJsonObject("userinfor");
    }

    @Test
    public void autoLoginRetriesAfterAnHttpError() throws Exception {
        String phone = "15100000008";
        stored(phone, account(phone, "重试", "男"));
        started();
        OkHttpClient real = OkGo.getInstance().getOkHttpClient();
        AtomicInteger tries = new AtomicInteger();
        // The interceptor fails only the first request with an IOException, and later requests go
        // through.
        OkGo.getInstance().setOkHttpClient(real.newBuilder().addInterceptor(chain -> {
            if (tries.incrementAndGet() == 1) throw new IOException("offline");
            return chain.proceed(chain.request());
        }).build());
        try {
            Activity main = launch();
            waitFor("a second try", () -> {
                // Each poll moves simulated time on by 2 s so a delayed retry can fire.
                advance(2000);
                return tries.get() >= 2;
            });
            waitFor("the tabs", () -> main.findViewById(R.id.main_tabs).getVisibility() == View.VISIBLE);
        } finally {
            // The original client is put back even on failure, so later tests use it.
            OkGo.getInstance().setOkHttpClient(real);
        }
    }
}
