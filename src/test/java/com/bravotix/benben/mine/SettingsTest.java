/*
 * Robolectric tests of the settings screens, driven through the real activities. Most tests start
 * from the main screen opened by `mine` for a test account and tap through to the screen under
 * test. Each test checks the visible result: a toast, switch states, a finished activity or an
 * intent that was started. Several also check the server, by calling `post` with an OkHttp client,
 * or the app's SharedPreferences. The static helpers `settings`, `on` and `tapSpan` are shared by
 * the tests and hold no state.
 */
package com.bravotix.benben.mine;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.base.BaseActivity;
import com.bravotix.benben.ui.login.LoginActivity;
import com.bravotix.benben.ui.setting.AboutUsActivity;
import com.bravotix.benben.ui.setting.BlackListActivity;
import com.bravotix.benben.ui.setting.ContactUsActivity;
import com.bravotix.benben.ui.setting.HelpActivity;
import com.bravotix.benben.ui.setting.InvisibleActivity;
import com.bravotix.benben.ui.setting.ModifyPhoneActivity;
import com.bravotix.benben.ui.setting.SettingActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** I4 privacy, I7 delete account, I8 change phone, I9 blacklist, I10 help/feedback, I11 contact/about/version. */
public class SettingsTest extends MineBase {
    /**
     * Opens the main screen for this account, taps the right bar button and returns the
     * SettingActivity that `next` yields, so each test starts from the settings page.
     */
    private static Activity settings(String phone, String nick) throws Exception {
        Activity main = mine(phone, nick);
        click(main, R.id.main_bar_right);
        return next(SettingActivity.class);
    }

    /**
     * The view must be a Switch. Any other view type throws ClassCastException here.
     */
    private static boolean on(Activity a, int id) { return ((Switch) a.findViewById(id)).isChecked(); }

    /**
     * The part must appear in the text and be covered by a ClickableSpan. Spans are looked up over
     * just its first character, so with several spans the one at that spot is chosen.
     */
    private static void tapSpan(Activity a, int id, String part) {
        TextView tv = a.findViewById(id);
        Spanned text = (Spanned) tv.getText();
        int at = text.toString().indexOf(part);
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        // The span's onClick is called directly, without a touch event, so this works without a
        // movement method or a layout. `idle` then runs before the caller checks the outcome.
        spans[0].onClick(tv);
        idle();
    }

    @Test
    public void privacySwitchesSavedOnServerAndLocally() throws Exception {
        // The app and this second client use the same account, so the client can read back what
        // the app saved on the server.
        okhttp3.OkHttpClient dev = device("15140000301", "隐隐");
        Activity main = mine("15140000301", "隐隐");
        click(main, R.id.ft_mine_private_gp);
        Activity inv = next(InvisibleActivity.class);
        // The server starts with location and filter on and info off, while AI and personalise are
        // on.
        waitFor("server switches", () -> on(inv, R.id.inv_loca) && on(inv, R.id.inv_filter));
        assertFalse(on(inv, R.id.inv_info));
        assertTrue(on(inv, R.id.inv_ai) && on(inv, R.id.inv_personailze));
        // Each switch is tapped once, so location and filter turn off, info turns on and AI turns
        // off. Personalise is not tapped.
        for (int id : new int[]{R.id.inv_loca, R.id.inv_filter, R.id.inv_info, R.id.inv_ai}) click(inv, id);
        waitFor("server switches saved", () -> {
            try {
                com.google.gson.JsonObject p = post(dev, "/benben/getuserpermit.php").getAsJsonObject("permit");
                // Joining the three fields turns three checks into one string comparison. All of
                // site, showprofile and filter must read 不允许 at the same time.
                return (p.get("site").getAsString() + p.get("showprofile").getAsString() + p.get("filter").getAsString()).equals("不允许不允许不允许");
            } catch (Exception e) { throw new RuntimeException(e); }
        });

        // A fresh instance shows the states were loaded back, not left over on the old screen's
        // switches.
        Activity again = start(new Intent(app(), InvisibleActivity.class));
        waitFor("saved switches", () -> !on(again, R.id.inv_loca) && !on(again, R.id.inv_filter) && on(again, R.id.inv_info));
        assertFalse(on(again, R.id.inv_ai));
        assertTrue(on(again, R.id.inv_personailze));
        // The default is true, so this passes only if the key was actually written as false.
        assertFalse(app().getSharedPreferences("permissionAgreement", 0).getBoolean("openai", true));
    }

    @Test
    public void deleteAccountRemovesItAndLogsOut() throws Exception {
        String phone = "15140000302";
        Activity set = settings(phone, "注注");
        // The token is read before deletion so the old credentials can be tried afterwards. The
        // test expects stat "-1" from alogin with them.
        String token = app().getSharedPreferences("userEntry", 0).getString("token", "");
        click(set, R.id.setting_destroy);
        // The first click opens the confirmation. Its confirm button is then found through the
        // settings activity.
        click(set, R.id.dlg_dis_user_sure);
        waitFor("deleted", () -> "账号已注销".equals(ShadowToast.getTextOfLatestToast()));
        Activity login = next(LoginActivity.class);
        // The login screen is told it was reached by a logout.
        assertEquals("logout", login.getIntent().getStringExtra("from"));
        assertEquals("-1", post(new okhttp3.OkHttpClient(), "/benben/alogin.php", "m", phone, "t", token).get("stat").getAsString());
    }

    @Test
    public void changePhoneWithBothCodesThenLogout() throws Exception {
        String phone = "15140000303", newPhone = "15140000393";
        Activity set = settings(phone, "换换");
        String token = app().getSharedPreferences("userEntry", 0).getString("token", "");
        // The settings row shows the account's current phone.
        assertEquals(phone, text(set, R.id.setting_ph));
        click(set, R.id.setting_phone);
        Activity mf = next(ModifyPhoneActivity.class);
        // Opening the screen alone sends a code to the old phone, so the test waits for it without
        // tapping anything. The server keeps codes under an "old:" or "new:" prefix.
        waitFor("code to old phone", () -> server.code("old:" + phone) != null);
        click(mf, R.id.mf_ph_old_sure);
        // The empty-code toast is checked at once, without waiting, so this check happens before
        // any request.
        assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
        type(mf, R.id.mf_ph_old_code, server.code("old:" + phone));
        click(mf, R.id.mf_ph_old_sure);
        type(mf, R.id.mf_ph_new_phone, newPhone);
        click(mf, R.id.mf_ph_new_getcode);
        waitFor("code to new phone", () -> server.code("new:" + newPhone) != null);
        // This picks a code that always differs from the real one: 111111 if the real code is
        // 000000, otherwise 000000.
        type(mf, R.id.mf_ph_new_code, "000000".equals(server.code("new:" + newPhone)) ? "111111" : "000000");
        click(mf, R.id.mf_ph_new_sure);
        waitFor("wrong code refused", () -> "新手机验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        type(mf, R.id.mf_ph_new_code, server.code("new:" + newPhone));
        click(mf, R.id.mf_ph_new_sure);
        waitFor("changed", () -> "修改成功，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        next(LoginActivity.class);
        // The old token with the new number still logs in, and the nick comes back as 换换. This
        // shows the same account is now reached through the new phone.
        assertEquals("换换", post(new okhttp3.OkHttpClient(), "/benben/alogin.php", "m", newPhone, "t", token)
                .getAsJsonObject("userinfor").get("nick").getAsString());
    }

    @Test
    public void blacklistPagedAndRemove() throws Exception {
        String phone = "15140000304";
        okhttp3.OkHttpClient me = device(phone, "黑黑");
        // Eleven other accounts are made, with phones 15140000350 through 15140000360. Each nick
        // is set through modify.php, whose reply gives the uid to block.
        for (int i = 0; i < 11; i++) {
            okhttp3.OkHttpClient other = device("151400003" + (50 + i), "坏人" + i);
            String uid = post(other, "/benben/modify.php", "k", "nick", "v", "坏人" + i).getAsJsonObject("userinfor").get("uid").getAsString();
            post(me, "/benben/addblack.php", "u", uid);
        }
        Activity set = settings(phone, "黑黑");
        click(set, R.id.setting_blacklist);
        Activity black = next(BlackListActivity.class);
        RecyclerView list = black.findViewById(R.id.blist_ry);
        waitFor("both pages", () -> {
            // The list gets a tall, exact layout each time the condition runs. This makes it bind
            // view holders for the rows; without a layout, findViewHolderForAdapterPosition below
            // would return null.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 20000);
            // Eleven entries must be in the adapter, which the label ties to a second page having
            // loaded.
            return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) list.getAdapter()).getData().size() == 11;
        });
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ap_blackl_cancle).performClick();
        waitFor("removed", () -> "已移出黑名单".equals(ShadowToast.getTextOfLatestToast()));
        // After one removal the server's list from b=0 holds 10 entries.
        assertEquals(10, post(me, "/benben/blacklist.php", "b", "0").getAsJsonArray("black").size());
        // When opened from chat, the blacklist screen must not finish straight away.
        assertFalse(start(new Intent(app(), BlackListActivity.class).putExtra("from", "chat")).isFinishing());
    }

    @Test
    public void helpWithImageAndFeedbackSent() throws Exception {
        Activity main = mine("15140000305", "帮帮");
        click(main, R.id.ft_mine_help_gp);
        Activity help = next(HelpActivity.class);
        // Sending with an empty text box only shows the 请输入 toast.
        barText(help, R.id.help_bar);
        assertEquals("请输入", ShadowToast.getTextOfLatestToast());
        click(help, R.id.help_annex);
        // The image picker's request is answered with a PNG named bug.png, and the activity's
        // media path must then end with that name.
        answer(help, forResult(help, "com.luck.picture.lib."), Activity.RESULT_OK, picked("image/png", png("bug.png")));
        assertTrue(((HelpActivity) help).getMedia().endsWith("bug.png"));
        type(help, R.id.help_edit, "上传不了照片");
        barText(help, R.id.help_bar);
        waitFor("help sent", () -> "已提交，我们会尽快联系你".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(help.isFinishing());

        // The main screen is still open after help finishes, so the same account reaches
        // HelpActivity again through settings. In feedback mode the attachment group is hidden.
        click(main, R.id.main_bar_right);
        Activity set = next(SettingActivity.class);
        click(set, R.id.setting_feedback);
        Activity back = next(HelpActivity.class);
        assertEquals(View.GONE, back.findViewById(R.id.help_annex_gp).getVisibility());
        type(back, R.id.help_edit, "希望多些活动");
        barText(back, R.id.help_bar);
        waitFor("feedback sent", () -> "感谢你的反馈".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(back.isFinishing());
    }

    /** p is asked for on the tap and granted before the 200 ms hint delay runs out: the hint stays closed. */
    private static void quickGrant(Activity a, Runnable tap, String p) {
        // Denying first makes the tap send a real permission request, so the permission is granted
        // only after the hint could have been scheduled.
        shadowOf(app()).denyPermissions(p);
        tap.run();
        shadowOf(app()).grantPermissions(p);
        ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("RxPermissions")
                .onRequestPermissionsResult(42, new String[]{p}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        // Moving the main looper 300 ms ahead passes the hint delay, so a hint that was wrongly
        // scheduled would be showing when the assertion runs.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertFalse(((BaseActivity) a).permissionDialog.isShowing());
    }

    @Test
    public void permissionHintClosedAfterAQuickGrant() throws Exception {
        // The same check is run for two screens: the camera for a help attachment and the phone
        // for the contact number.
        Activity help = start(new Intent(app(), HelpActivity.class));
        quickGrant(help, () -> click(help, R.id.help_annex), Manifest.permission.CAMERA);
        Activity contact = start(new Intent(app(), ContactUsActivity.class));
        quickGrant(contact, () -> tapSpan(contact, R.id.contact_txt, "000-0000-0000"), Manifest.permission.CALL_PHONE);
    }

    @Test
    public void contactAboutAndVersion() throws Exception {
        Activity set = settings("15140000306", "联联");
        click(set, R.id.setting_new_vers);
        // The version check answers with a toast saying this is the latest version.
        waitFor("version", () -> "当前已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        click(set, R.id.setting_about);
        next(AboutUsActivity.class);

        // The settings activity is still below About Us, so its call row can be tapped next.
        click(set, R.id.setting_call);
        Activity contact = next(ContactUsActivity.class);
        tapSpan(contact, R.id.contact_txt, "support@contact.example");
        // The email span copies the address. Both the toast and the clipboard's first item are
        // checked.
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clip = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("support@contact.example", clip.getPrimaryClip().getItemAt(0).getText().toString());
        tapSpan(contact, R.id.contact_txt, "000-0000-0000");
        // The phone span starts an ACTION_CALL intent with a tel: URI, read from the app's queue
        // of started activities.
        Intent call = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:000-0000-0000", call.getDataString());
        tapSpan(contact, R.id.contact_txt, "意见反馈");
        // The feedback span opens HelpActivity in feedback mode.
        assertEquals("feedback", next(HelpActivity.class).getIntent().getStringExtra("from"));
    }
}
