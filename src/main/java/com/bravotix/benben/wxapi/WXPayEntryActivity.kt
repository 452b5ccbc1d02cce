/*
 * Receives WeChat's pay result: handleIntent hands the launching intent to the SDK, which calls
 * onResp. onResp broadcasts the errCode, limited to this package, to two actions and then closes
 * the activity. onNewIntent repeats the hand-off when the activity is reused.
 */
package com.bravotix.benben.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付回调：把 errCode 广播给等待结果的购买界面（会员 wechat_receiver，热度 wechat_receiver_heat）
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID")
        // If the SDK does not accept the intent, no callback will come, so the activity closes at
        // once.
        if (!api.handleIntent(intent, this)) finish()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent returns the newest one.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp) {
        // Sends to both actions every time, whichever screen started the payment.
        for (action in arrayOf("wechat_receiver", "wechat_receiver_heat")) {
            sendBroadcast(Intent(action).setPackage(packageName).putExtra("errCode", resp.errCode))
        }
        finish()
    }
}
