/*
 * Walks the heat screens against the local server. The test seeds three display cards on the
 * server record, uses two of them through UserHeatDialog, and checks the server's count drops to
 * 1. It then starts a WeChat heat purchase that never completes, because no WeChat app is present.
 * topUpVipOpensAndCloses only checks that the bar's first child closes TopUpVipActivity.
 */
package com.bravotix.benben.buy;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.buy.BuyHeatActivity;
import com.bravotix.benben.ui.buy.TopUpVipActivity;
import com.bravotix.benben.ui.buy.dialog.UserHeatDialog;
import com.bravotix.benben.ui.main.HeatActivity;
import com.bravotix.benben.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HeatTest extends BuyTest {

    @Test
    public void heatShowsPopularityUsesCardsAndBuyingStaysUnpaid() throws Exception {
        Activity main = loggedIn("15150000011", "小热", "女");
        serverUser("15150000011", "cards", 3); // cards bought earlier: test code sets them
        fromMine(main, R.id.ft_mine_heat);
        HeatActivity heat = (HeatActivity) next(HeatActivity.class);
        // A new account's popularity shows as the lowest level.
        waitFor("the popularity", () -> text(heat, R.id.heat_tv).equals("非常低"));
        waitFor("the cards", () -> text(heat, R.id.heat_hint).equals("剩余3次在同城频道展示的机会"));
        // The use button shows because the user has cards left.
        assertEquals(View.VISIBLE, heat.findViewById(R.id.heat_use).getVisibility());

        click(heat, R.id.heat_use);
        assertTrue(ShadowDialog.getLatestDialog() instanceof UserHeatDialog);
        assertEquals("剩余次数：3", text(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_useheat_lastsize)));
        // The count starts at 1, so one tap of add makes it 2.
        click(heat, R.id.dlg_useheat_add);
        EditText count = ShadowDialog.getLatestDialog().findViewById(R.id.dlg_useheat_edit);
        assertEquals("2", count.getText().toString());
        count.getText().replace(0, 1, "3"); // "3" typed over the selected "2": 3 is in range
        assertEquals("3", count.getText().toString());
        // Subtracting from 3 leaves 2, so confirming spends 2 of the 3 cards and leaves 1.
        click(heat, R.id.dlg_useheat_sub);
        click(heat, R.id.dlg_useheat_sure);
        assertEquals("使用成功", answer("usepopular").get("msg").getAsString());
        // After use, the hint shows 1 card left and a 60-minute display period.
        waitFor("the cards left", () -> text(heat, R.id.heat_hint).equals("剩余1次在同城频道展示的机会 \n当前展示剩余时间：60分钟"));
        assertEquals(1, serverUser("15150000011", "cards", null));

        click(heat, R.id.heat_buy);
        BuyHeatActivity buy = (BuyHeatActivity) next(BuyHeatActivity.class);
        waitFor("the heat products", () -> buy.adapter.getData().size() == 3);
        click(buy, R.id.buy_heat_buy);
        // The first heat product costs 6.
        assertEquals("支付￥6", text(ShadowDialog.getLatestDialog().findViewById(R.id.dlg_pay_sure)));
        click(buy, R.id.dlg_pay_wx);
        // The heat dialog uses its own pay button id rather than dialog_pay.
        click(buy, R.id.vip_pay_now);
        // A WeChat order carries a prepayid instead of an Alipay order string.
        assertTrue(answer("createorder").getAsJsonObject("order").has("prepayid"));
        // WeChat is not installed here: the SDK says so, no request leaves, and a later answer finds no order.
        Thread.sleep(500);
        // The trade number is still empty because the SDK never took the order.
        assertEquals("", buy.getTradeno());
        PayResp resp = new PayResp();
        resp.errCode = 0;
        ShadowToast.reset();
        // errCode 0 with no stored trade number gives the lost-order toast, and no card is added.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(resp);
        waitFor("the lost order", () -> "订单信息丢失".equals(toast()));
        assertEquals(1, serverUser("15150000011", "cards", null));
    }

    @Test
    public void topUpVipOpensAndCloses() {
        TopUpVipActivity top = Robolectric.buildActivity(TopUpVipActivity.class).setup().get();
        ((ViewGroup) top.findViewById(R.id.buy_bar)).getChildAt(0).performClick();
        assertTrue(top.isFinishing());
    }

    private static String text(View v) {
        return ((android.widget.TextView) v).getText().toString();
    }
}
