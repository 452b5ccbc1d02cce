package com.bravotix.benben.buy;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bravotix.benben.R;
import com.bravotix.benben.ui.buy.BuyHeatActivity;
import com.bravotix.benben.ui.buy.BuyVipFIlterActivity;
import com.bravotix.benben.ui.buy.dialog.PayModelDialog;
import com.bravotix.benben.ui.main.HeatActivity;
import com.bravotix.benben.ui.setting.AgreementActivity;
import com.bravotix.benben.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BuyVipTest extends BuyTest {

    /**
     * Returns only after the product list has loaded, so tests can click buy without racing the
     * network reply.
     */
    private BuyVipFIlterActivity openBuyVip(Activity main) {
        fromMine(main, R.id.ft_mine_buy_vip);
        BuyVipFIlterActivity buy = (BuyVipFIlterActivity) next(BuyVipFIlterActivity.class);
        // The server offers three VIP products; until they arrive, the adapter is empty.
        waitFor("the products", () -> buy.adapter.getData().size() == 3);
        return buy;
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void buyVipByAlipayLeavesTheUserUnpaid() throws Exception {
        Activity main = loggedIn("15150000001", "小买", "男");
        BuyVipFIlterActivity buy = openBuyVip(main);
        // This is the expiry line for a user who has never bought VIP.
        waitFor("the expiry", () -> text(buy, R.id.buy_filter_data).equals("您还没有开通高级筛选功能"));
        assertEquals("1个月会员", buy.adapter.getData().get(0).title);

        Spanned privace = (Spanned) ((TextView) buy.findViewById(R.id.buy_filter_privace)).getText();
        // Clicks the first clickable span of the privacy text, which must open AgreementActivity
        // with from=vip.
        privace.getSpans(0, privace.length(), ClickableSpan.class)[0].onClick(buy.findViewById(R.id.buy_filter_privace));
        // Taking the started intent here also consumes it, so a later next() does not see the
        // agreement screen.
        Intent agreement = shadowOf(app()).getNextStartedActivity();
        assertEquals(AgreementActivity.class.getName(), agreement.getComponent().getClassName());
        assertEquals("vip", agreement.getStringExtra("from"));

        click(buy, R.id.buy_filter_buy);
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayModelDialog);
        // The dialog's pay button shows the first product's price of 30.
        assertEquals("支付￥30", dialogText(R.id.dlg_pay_sure));
        java.util.List<String> away = new java.util.concurrent.CopyOnWriteArrayList<>();
        java.net.ProxySelector proxies = java.net.ProxySelector.getDefault();
        // Records each URI that OkHttp resolves through the default ProxySelector, except loopback
        // ones, so any call leaving the local server is caught.
        java.net.ProxySelector.setDefault(new java.net.ProxySelector() {
            public java.util.List<java.net.Proxy> select(java.net.URI uri) {
                if (!"127.0.0.1".equals(uri.getHost())) away.add(uri.toString());
                return proxies.select(uri);
            }
            public void connectFailed(java.net.URI uri, java.net.SocketAddress sa, java.io.IOException e) { }
        });
        // Clears older toasts, so the waitFor below only reacts to the payment outcome.
        ShadowToast.reset();
        click(buy, R.id.dialog_pay);
        // The order string must contain the Alipay app-pay method, which shows the order was made
        // for Alipay.
        assertTrue(answer("createorder").getAsJsonObject("order").get("orderstring").getAsString().contains("alipay.trade.app.pay"));
        // The Alipay stand-in answers unpaid (resultStatus 6001), which the screen shows as failed.
        waitFor("the Alipay outcome", () -> toast() != null);
        assertEquals("支付失败", toast());
        // Only status 9000 asks the server; 6001 must not lead to any query call.
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("aliorderquerynew")));
        // The default selector is restored before the assertion, so a failing check does not leave
        // the recorder installed.
        java.net.ProxySelector.setDefault(proxies);
        assertTrue("left loopback: " + away, away.isEmpty());
        // vipUntil stays 0 on the server, and the app's cached user is not VIP either.
        assertEquals(0L, serverUser("15150000001", "vipUntil", null));
        assertFalse(appVip());
    }

    @Test
    public void redeemingACardTheServerRefusesLeavesTheUserUnpaid() throws Exception {
        BuyVipFIlterActivity buy = openBuyVip(loggedIn("15150000002", "小卡", "女"));
        waitFor("the expiry", () -> text(buy, R.id.buy_filter_data).equals("您还没有开通高级筛选功能"));
        click(buy, R.id.buy_filter_exchange);
        // An empty code is refused on the device before any call is made.
        assertEquals("请输入正确的兑换码", toast());
        ((EditText) buy.findViewById(R.id.buy_filter_eidt)).setText("BB2026CARD");
        click(buy, R.id.buy_filter_exchange);
        // The server answers stat -1 for the card, and the screen shows its refusal toast.
        assertEquals("-1", answer("cardpay").get("stat").getAsString());
        assertEquals("卡号无效或已被使用", toast());
        // The expiry line is unchanged, because no VIP was granted.
        assertEquals("您还没有开通高级筛选功能", text(buy, R.id.buy_filter_data));
        assertFalse(appVip());
    }

    @Test
    public void teenModeRefusesPayingForVipAndHeat() throws Exception {
        Activity main = loggedIn("15150000003", "小青", "男");
        // The teen-mode flag is set after login but before the buy screen opens, which is where it
        // is read.
        app().getSharedPreferences("share_data", 0).edit().putBoolean("youngModel", true).commit();
        BuyVipFIlterActivity buy = openBuyVip(main);
        click(buy, R.id.buy_filter_buy);
        assertEquals("青少年模式下禁用支付功能", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayModelDialog);

        // The Mine tab is still selected in main from openBuyVip, so the heat row can be clicked
        // directly.
        click(main, R.id.ft_mine_heat);
        Activity heat = next(HeatActivity.class);
        click(heat, R.id.heat_buy);
        BuyHeatActivity buyHeat = (BuyHeatActivity) next(BuyHeatActivity.class);
        waitFor("the heat products", () -> buyHeat.adapter.getData().size() == 3);
        // Clears the VIP screen's toast, so the next assertion sees only the heat screen's own
        // refusal.
        ShadowToast.reset();
        click(buyHeat, R.id.buy_heat_buy);
        assertEquals("青少年模式下禁用支付功能", toast());
        assertFalse(ShadowDialog.getLatestDialog() instanceof PayModelDialog);
        // Neither refusal may reach the server's order endpoint.
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("createorder")));
    }

    /** WeChat answers through WXPayEntryActivity's "wechat_receiver" broadcast; only errCode 0 asks the server, which finds the order unpaid. */
    @Test
    public void wechatErrCodeBroadcastReachesTheVipScreen() throws Exception {
        BuyVipFIlterActivity buy = openBuyVip(loggedIn("15150000004", "小微", "女"));
        click(buy, R.id.buy_filter_buy);
        click(buy, R.id.dlg_pay_wx);
        // Choosing WeChat in the dialog sets its pay model to 1.
        assertEquals(1, ((PayModelDialog) ShadowDialog.getLatestDialog()).getPayModel());
        click(buy, R.id.dialog_pay);
        String tradeno = answer("createorder").getAsJsonObject("order").get("tradeno").getAsString();
        // No WeChat app here, so the SDK sends nothing: test code plays WeChat having taken the order.
        buy.setTradeno(tradeno);

        // A bare WXPayEntryActivity is built only to have onResp called on it directly.
        WXPayEntryActivity wx = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp resp = new PayResp();
        // -2 is a failed payment, which must end in a failure toast with no server query.
        resp.errCode = -2;
        ShadowToast.reset();
        wx.onResp(resp);
        waitFor("the failure", () -> "支付失败".equals(toast()));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("wxorderquerynew")));

        // Only errCode 0 makes the screen query the server, which answers that the order is
        // unpaid.
        resp.errCode = 0;
        wx.onResp(resp);
        assertEquals("订单未支付", answer("wxorderquerynew").get("msg").getAsString());
        // No success toast may follow, and VIP stays unset on both the server and the app.
        assertFalse("开通成功".equals(toast()));
        assertEquals(0L, serverUser("15150000004", "vipUntil", null));
        assertFalse(appVip());
    }
}
