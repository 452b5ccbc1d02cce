/*
 * Robolectric tests of teen mode, which StorageUtil keeps under "youngModel" (on or off) and
 * "youngPw" (the password). The first test turns the mode on from settings: it needs the agreement
 * box and a four-digit password. It then shows that only the same password turns it off, and that
 * the forgot link leads to help. The second test stores the mode before the main screen opens. It
 * checks that lists stay empty and payment is refused. It then posts StartTimeEntry events on
 * EventBus to bring up the time-limit and night dialogs.
 */
package com.bravotix.benben.mine;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravotix.benben.R;
import com.bravotix.benben.entry.StartTimeEntry;
import com.bravotix.benben.ui.buy.BuyVipFIlterActivity;
import com.bravotix.benben.ui.main.dialog.YoungHintDialog;
import com.bravotix.benben.ui.setting.HelpActivity;
import com.bravotix.benben.ui.setting.SettingActivity;
import com.bravotix.benben.ui.setting.young.SetYoungActivity;
import com.bravotix.benben.ui.setting.young.SetYoungPassWordActivity;
import com.bravotix.benben.utils.StorageUtil;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1/C5: teen mode on and off with its password, and its gates. */
public class YoungTest extends MineBase {
    /**
     * The cast assumes "youngModel" holds a boolean. An absent key reads as off.
     */
    private static boolean young() { return (Boolean) StorageUtil.getParam(app(), "youngModel", false); }

    /**
     * Counts the items in the adapter's data, not the views on screen, so an empty list reads 0
     * even before layout.
     */
    private static int rows(Activity main, int id) {
        return ((com.chad.library.adapter.base.BaseQuickAdapter<?, ?>) ((RecyclerView) main.findViewById(id)).getAdapter()).getData().size();
    }

    @Test
    public void onWithFourDigitPassword_offOnlyWithIt_forgotAsksHelp() throws Exception {
        Activity main = mine("15140000401", "少少");
        click(main, R.id.main_bar_right);
        Activity set = next(SettingActivity.class);
        click(set, R.id.setting_young);
        Activity young = next(SetYoungActivity.class);
        click(young, R.id.young_btn);
        // The button only shows a toast until the agreement box is ticked.
        assertEquals("请阅读并同意《BenBen青少年个人信息保护规则》", ShadowToast.getTextOfLatestToast());
        click(young, R.id.young_private);
        click(young, R.id.young_btn);
        Activity pw = next(SetYoungPassWordActivity.class);
        // Three digits leave the mode off. Typing the fourth digit turns it on with no further
        // tap, so typing alone starts the check once four characters are entered.
        type(pw, R.id.young_pw_edit, "123");
        assertFalse(young());
        type(pw, R.id.young_pw_edit, "1234");
        assertTrue(young());
        assertEquals("1234", StorageUtil.getParam(app(), "youngPw", ""));
        // Both the password and settings screens close, while the main screen stays and its
        // discover list empties.
        assertTrue(pw.isFinishing() && set.isFinishing());
        assertFalse(main.isFinishing());
        waitFor("discover emptied", () -> rows(main, R.id.ft_discover_ry) == 0);

        click(main, R.id.main_bar_right);
        click(next(SettingActivity.class), R.id.setting_young);
        Activity on = next(SetYoungActivity.class);
        // On the second visit the title shows the mode is on, and the button leads to the turn-off
        // password page.
        assertEquals("青少年模式已开启", text(on, R.id.young_title));
        click(on, R.id.young_btn);
        Activity off = next(SetYoungPassWordActivity.class);
        assertEquals("关闭青少年模式", text(off, R.id.young_pw_title));
        type(off, R.id.young_pw_edit, "4321");
        // A wrong password only shows a toast, and the mode stays on.
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(young());

        TextView forget = off.findViewById(R.id.young_pw_forget);
        Spanned s = (Spanned) forget.getText();
        // The first ClickableSpan anywhere in the forget text is clicked directly.
        s.getSpans(0, s.length(), ClickableSpan.class)[0].onClick(forget);
        Activity help = next(HelpActivity.class);
        assertEquals("young", help.getIntent().getStringExtra("from"));
        type(help, R.id.help_edit, "我是少少的家长，忘了密码");
        barText(help, R.id.help_bar);
        waitFor("recovery sent", () -> "已提交，我们会尽快联系你".equals(ShadowToast.getTextOfLatestToast()));

        // The turn-off page is still usable after the help round trip.
        type(off, R.id.young_pw_edit, "1234");
        assertFalse(young());
        // The default "x" is not returned, so the password key is kept as an empty string rather
        // than left unset.
        assertEquals("", StorageUtil.getParam(app(), "youngPw", "x"));
        assertTrue(off.isFinishing());
    }

    @Test
    public void whileOnListsEmptyPayingRefusedAndLimitsShown() throws Exception {
        // The mode is stored before `mine` runs, so the main screen starts in teen mode.
        StorageUtil.setParam(app(), "youngModel", true);
        StorageUtil.setParam(app(), "youngPw", "5555");
        Activity main = mine("15140000402", "限限");
        assertEquals(0, rows(main, R.id.ft_discover_ry));
        click(main, R.id.main_tab_idea);
        assertEquals(0, rows(main, R.id.ft_idea_ry));

        click(main, R.id.main_tab_mine);
        click(main, R.id.ft_mine_vip_gp);
        Activity vip = next(BuyVipFIlterActivity.class);
        click(vip, R.id.buy_filter_buy);
        assertEquals("青少年模式下禁用支付功能", ShadowToast.getTextOfLatestToast());

        StartTimeEntry time = new StartTimeEntry();
        // At 40*60 = 2400 the dialog text reads 40分钟, which makes the count seconds. 2399 stays
        // one second below the limit.
        time.todaytime = 40 * 60 - 1;
        EventBus.getDefault().post(time);
        idle();
        int hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        // The check runs only from 6:00 until just before 22:00 on the device clock. Outside that
        // window the test makes no claim about a dialog at 2399.
        if (hour >= 6 && hour < 22) assertFalse(ShadowDialog.getLatestDialog() instanceof YoungHintDialog && ShadowDialog.getLatestDialog().isShowing());
        time.todaytime = 40 * 60;
        EventBus.getDefault().post(time);
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof YoungHintDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(main, R.id.dlg_normal_content).contains("40分钟"));
        ShadowDialog.getLatestDialog().dismiss();
        time.todaytime = 0;
        // A time of 0 with bantime set still brings up a dialog, this time mentioning 22时. So the
        // flag alone is enough.
        time.bantime = true;
        EventBus.getDefault().post(time);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(text(main, R.id.dlg_normal_content).contains("22时"));
        // The dialog's confirm button opens the teen-mode password page.
        click(main, R.id.dlg_normal_sure);
        next(SetYoungPassWordActivity.class);
    }
}
