/*
 * Shows purchasable products in a two-column grid and takes payment for the chosen one through
 * Alipay or WeChat. The buy button fills and opens a payment dialog, and its confirm button asks
 * the server for an order of the chosen type (getAliPayEntry or getWxPayEntry). The Alipay path
 * runs the SDK on a worker thread, then posts its status back to the UI thread; status 9000 leads
 * to a server check. The WeChat path stores tradeno and sends a PayReq; the outcome comes back
 * later as a broadcast that HeatWechatReceiver turns into a server check using that stored
 * tradeno. The receiver is registered in initView and unregistered in onDestroy.
 */
package com.bravotix.benben.ui.buy

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.text.TextUtils
import android.util.Log
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import com.alipay.sdk.app.PayTask
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.luck.picture.lib.decoration.GridSpacingItemDecoration
import com.luck.picture.lib.tools.ScreenUtils
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.AliPayEntry
import com.bravotix.benben.entry.AliPayResult
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.BuyHeatEntry
import com.bravotix.benben.entry.WxPayEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.buy.adapter.BuyHeatAdapter
import com.bravotix.benben.ui.buy.dialog.PayModelDialog
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.android.synthetic.main.activity_buy_heat.*

class BuyHeatActivity : BaseActivity() {
    lateinit var adapter: BuyHeatAdapter
    private var youngModel = false
    lateinit var payDialog: PayModelDialog
    lateinit var api: IWXAPI
    private lateinit var wechatReceiver: HeatWechatReceiver
    // Written by realPayByWeChat just before the WeChat request is sent and read by
    // checkWechatResult; it stays empty until a WeChat order has been sent from this screen.
    var tradeno: String = ""

    // Handles broadcasts with action "wechat_receiver_heat". A missing errCode defaults to -3, so
    // it counts as a failure; only 0 leads to a server check.
    inner class HeatWechatReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            var result = intent.getIntExtra("errCode", -3)
            if (result == 0) {
                checkWechatResult()
            } else {
                TipsUtil.showToast(mContext,"支付失败")
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_buy_heat
    }

    override fun initData() {
        getBuyData()



    }

    // On a successful response the grid's data is replaced with the body's list. An unsuccessful
    // response leaves the grid unchanged and shows nothing.
    private fun getBuyData() {
        OkGo.post<BaseEntry<BuyHeatEntry>>(API.GET_PRODUCT)
            .params("site", "home page show")
            .execute(object : JsonCallback<BaseEntry<BuyHeatEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<BuyHeatEntry>>?) {

                    if (response!!.isSuccessful) {
                        adapter.setNewData(response.body().list)
                    }
                }

            })
    }

    override fun initView() {
        // Read once when the view is set up, with false as the default, so a change made while
        // this screen is open is not seen.
        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        wechatReceiver = HeatWechatReceiver()
        val filter = IntentFilter()
        filter.addAction("wechat_receiver_heat")
        // This registration must stay paired with the unregisterReceiver call in onDestroy.
        registerReceiver(wechatReceiver, filter)
        api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID")

        // Starts with no data and is filled later by getBuyData.
        adapter = BuyHeatAdapter(null)

        // The span count of 2 here must match the GridLayoutManager's 2 columns set below.
        buy_heat_ry.addItemDecoration(
            GridSpacingItemDecoration(
                2,
                ScreenUtils.dip2px(this, 2f),
                false
            )
        )
        buy_heat_ry.layoutManager = GridLayoutManager(mContext, 2)

        (buy_heat_ry.itemAnimator as SimpleItemAnimator).setSupportsChangeAnimations(false)

        buy_heat_ry.adapter = adapter

        // Only clicks on vip_pay_now are listened for. A payModel of 0 picks Alipay and any other
        // value picks WeChat, and the dialog is dismissed after the click.
        payDialog = PayModelDialog(mContext, intArrayOf(R.id.vip_pay_now))
        payDialog.setOnBaseDialogItemClickListener { dialog, view ->
            when (view.id) {
                R.id.vip_pay_now -> {
                    if (payDialog.payModel == 0) {//阿里支付
                        getAliPayEntry()
                    } else {
                        getWxPayEntry()
                    }
                }
            }
            dialog.dismiss()
        }


    }

    override fun initEvent() {
        buy_heat_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                finish()
            }
        })
        buy_heat_buy.setOnClickListener {
            if (youngModel) {
                TipsUtil.showToast(mContext, "青少年模式下禁用支付功能")
                return@setOnClickListener
            }
            // The amount comes from the item at adapter.selP. Both order requests read the same
            // index again, so the selection at confirm time decides which pid is sent.
            payDialog.amount = adapter.getData()[adapter.selP].price
            payDialog.show()
        }
    }

    // Requests a pay order for the selected pid with ptype "ali" and hands the body's order to
    // realPayByAli. Failed responses end silently.
    private fun getAliPayEntry() {
        Log.i("buyvip", "----pid:" + adapter.getData()[adapter.selP].pid)
        OkGo.post<AliPayEntry>(API.GET_PAY_ORDER)
            .tag(activity)
            .params("pid", adapter.getData()[adapter.selP].pid.toString())
            .params("ptype", "ali")
            .execute(object : JsonCallback<AliPayEntry>() {
                override fun onSuccess(response: Response<AliPayEntry>?) {

                    if (response!!.isSuccessful) {
                        Log.i("buyheatact", "---------onsuccess")
                        realPayByAli(response.body().order)
                    }

                }

            })

    }


    // Uses the same endpoint as the Alipay path but sends ptype "wx", and passes the order to
    // realPayByWeChat.
    private fun getWxPayEntry() {
        OkGo.post<WxPayEntry>(API.GET_PAY_ORDER)
            .tag(activity)
            .params("pid", adapter.getData()[adapter.selP].pid.toString())
            .params("ptype", "wx")//ali(支付宝) wx(微信)
            .execute(object : JsonCallback<WxPayEntry>() {
                override fun onSuccess(response: Response<WxPayEntry>?) {

                    if (response!!.isSuccessful) {
                        Log.i("buyheatact", "---------onsuccess")
                        realPayByWeChat(response.body().order)

                    }

                }

            })

    }

    // PayTask.pay blocks until the user finishes, so it runs on a new thread. The result string is
    // carried in a Message and posted through buy_heat_ry, so the toasts and the server check run
    // on the main thread.
    private fun realPayByAli(order: AliPayEntry.OrderBean) {
        Thread {
            val payTask = PayTask(activity)
            val result = payTask.pay(order.orderstring, true)
            val msg = Message()
            msg.obj = result
            buy_heat_ry.post {
                val msgText = msg.obj as String
                val payResult = AliPayResult(msgText)
                val resultInfo = payResult.result
                val resultStatus = payResult.resultStatus
                //支付宝返回此次支付结果及加签参数
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Only status "9000" is sent to the server for confirmation.
                    checkAlipayResult(resultInfo)
                } else {
                    //判断resultStatus 为非"9000"则代表可能支付失败
                    //"8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准
                    if (TextUtils.equals(resultStatus, "8000")) {
                        // A pending result only shows a toast; no server check is made for it.
                        TipsUtil.showToast(mContext, "支付结果确认中")
                    } else {
                        TipsUtil.showToast(mContext, "支付失败")
                    }
                }
            }
        }.start()
    }


    // Sends Alipay's raw result string for the server to verify. A success toast appears only on a
    // successful response; failures show nothing.
    private fun checkAlipayResult(resultInfo: String) {
        OkGo.post<BaseEntry<*>>(API.CHECK_ALI_ORDER)
            .tag(activity)
            .params("result", resultInfo)
            .execute(object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>?) {
                    if (response!!.isSuccessful) {
                        TipsUtil.showToast(mContext, "开通成功")

                    }
                }
            })
    }

    private fun checkWechatResult() {
        // Guards against a broadcast that arrives when no WeChat order was sent from here, for
        // example when WeChat is not installed.
        if (tradeno.isEmpty()) {
            TipsUtil.showToast(mContext, "订单信息丢失")
            return
        }
        OkGo.post<BaseEntry<*>>(API.CHECK_WX_ORDER)
            .tag(activity)
            .params("tradeno", tradeno)
            .execute(object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>?) {
                    if (response!!.isSuccessful) {
                        TipsUtil.showToast(mContext, "开通成功")

                    }
                }
            })

    }


    // Runs on a worker thread. If WeChat is not installed, nothing is sent, no message is shown
    // and tradeno keeps its old value. tradeno is stored before sendReq so that it is ready when
    // the result broadcast arrives.
    private fun realPayByWeChat(result: WxPayEntry.OrderBean) {
        Thread {

            if (api.isWXAppInstalled) {
                val payReq = PayReq()
                payReq.apply {
                    appId = result.appid
                    partnerId = result.partnerid
                    prepayId = result.prepayid
                    packageValue = result.packageX
                    nonceStr = result.noncestr
                    // PayReq takes the timestamp as a String, so the numeric value is converted
                    // here.
                    timeStamp = result.timestamp.toString()
                    sign = result.sign
                }

                tradeno = result.tradeno
                Log.i("buyheatact", "---" + result.tradeno)


                api.sendReq(payReq)

            }

        }.start()


    }

    override fun onDestroy() {
        super.onDestroy()
        // Matches the registerReceiver call in initView.
        unregisterReceiver(wechatReceiver)
    }

}
