/*
 * Robolectric tests of the Mine tab against the test backend, each using its own phone number so
 * server state does not carry over between tests. They check the profile fields and default VIP
 * and popularity texts, and redemption-code handling both locally and on the server. They also
 * cover a scanned code filling the input, and photo uploads through the picker, including a video
 * pick that adds nothing. The last test checks that each entry starts its screen.
 */
package com.bravotix.benben.mine;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bravotix.benben.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** C4: the Mine tab. */
public class MineTest extends MineBase {
    @Test
    public void mineTabShowsProfileAndRedeemsCard() throws Exception {
        Activity main = mine("15140000001", "小明");
        assertEquals("我的", text(main, R.id.main_title));
        // The expected age comes from the app's own DateUtils rather than a fixed number, so the
        // assertion stays right as the current date moves.
        assertEquals(com.bravotix.benben.utils.DateUtils.dataToAge("1995-05-05") + "岁", text(main, R.id.ft_mine_age));
        assertEquals("想聊天", text(main, R.id.ft_mine_stat));
        waitFor("vip state", () -> text(main, R.id.ft_mine_buy_vip).equals("去开通"));
        waitFor("heat", () -> text(main, R.id.ft_mine_heat_hint).equals("您目前的人气指数：非常低"));

        // Opening the code panel makes the keyboard-watch view visible.
        click(main, R.id.ft_mine_sub);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ft_mine_keyboard_watch).getVisibility());
        // With the field still empty, the tap only produces the local prompt toast.
        click(main, R.id.ft_mine_setcode);
        assertEquals("请输入正确的兑换码", ShadowToast.getTextOfLatestToast());
        // A non-empty code is checked by the server, which rejects this one, and the VIP button
        // text stays unchanged.
        type(main, R.id.ft_mine_edit, "BB-123");
        click(main, R.id.ft_mine_setcode);
        waitFor("card answer", () -> "卡号无效或已被使用".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("去开通", text(main, R.id.ft_mine_buy_vip));
    }

    @Test
    public void scannedCodeFillsTheField() throws Exception {
        Activity main = mine("15140000002", "小扫");
        click(main, R.id.ft_mine_sub);
        click(main, R.id.ft_mine_scan);
        ShadowActivity.IntentForResult scan = forResult(main, "com.google.zxing.activity.CaptureActivity");
        // Answers the scan request with result code 161 and the scanned text under
        // "qr_scan_result", which the code field must then show.
        answer(main, scan, 161, new Intent().putExtra("qr_scan_result", "CARD-77"));
        assertEquals("CARD-77", text(main, R.id.ft_mine_edit));
    }

    @Test
    public void addedPhotosReachServerAndShow_videoSelectionSendsNothing() throws Exception {
        String phone = "15140000003";
        Activity main = mine(phone, "小图");
        // No photo slot is visible before any upload.
        assertEquals(View.GONE, main.findViewById(R.id.ft_mine_img1).getVisibility());
        click(main, R.id.ft_mine_add_photo);
        answer(main, forResult(main, "com.luck.picture.lib."), Activity.RESULT_OK, picked("image/png", png("a.png"), png("b.png")));
        waitFor("two photos", () -> main.findViewById(R.id.ft_mine_img2).getVisibility() == View.VISIBLE);
        // The server must list exactly the two pictures just chosen.
        assertEquals(2, held(phone).getAsJsonArray("pic").size());

        // Pauses a second before tapping again, past the one-second repeat-tap window noted in
        // SetinfoTest.
        Thread.sleep(1000);
        click(main, R.id.ft_mine_add_photo);
        answer(main, forResult(main, "com.luck.picture.lib."), Activity.RESULT_OK, picked("video/mp4", png("v.mp4")));
        // A short wait plus idling gives any upload time to happen; the count still being 2 shows
        // the video pick sent nothing.
        Thread.sleep(300);
        idle();
        assertEquals(2, held(phone).getAsJsonArray("pic").size());
    }

    @Test
    public void entriesOpenTheirScreens() throws Exception {
        Activity main = mine("15140000004", "小入");
        // Empties the start queue so that each click below is matched only with the start it
        // causes.
        clearStarted();
        // ids and screens are parallel arrays; ids[i] must open com.bravotix.benben.ui. plus
        // screens[i], and two pairs of entries open the same screen.
        int[] ids = {R.id.ft_mine_head, R.id.ft_mine_setinfo, R.id.ft_mine_heat, R.id.ft_mine_sub_gp, R.id.ft_mine_vip_gp,
                R.id.ft_mine_buy_vip, R.id.ft_mine_visitor, R.id.ft_mine_help_gp, R.id.ft_mine_private_gp, R.id.main_bar_right};
        String[] screens = {"setting.PersionalDataActivity", "setting.SetinfoActivity", "main.HeatActivity", "main.HeatActivity",
                "buy.BuyVipFIlterActivity", "buy.BuyVipFIlterActivity", "main.VisitorActivity", "setting.HelpActivity",
                "setting.InvisibleActivity", "setting.SettingActivity"};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            // Takes exactly one start per click; if a click started two screens, the next
            // iteration would check the leftover one.
            Intent started = shadowOf(app()).getNextStartedActivity();
            assertTrue(screens[i], started != null && started.getComponent().getClassName().equals("com.bravotix.benben.ui." + screens[i]));
        }
    }
}
