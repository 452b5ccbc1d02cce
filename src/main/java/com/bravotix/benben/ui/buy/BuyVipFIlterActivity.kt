/*
 * Runs a screen where the user buys or redeems access to an advanced filtering feature, then shows
 * its expiry date. Startup loads a horizontal product list and the current membership state.
 * Payment goes three ways: Alipay through PayTask, WeChat through IWXAPI with the result coming
 * back as a local broadcast, or a redemption code typed in or scanned with the camera. Alipay and
 * WeChat each follow the same chain: request an order from the server, hand it to the SDK, then
 * have the server verify the outcome. Each success path marks the cached user entries as vip and
 * posts RefreshPicEvent.
 */
package com.bravotix.benben.ui.buy

import android.Manifest
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alipay.sdk.app.PayTask
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.google.zxing.activity.CaptureActivity
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BasePermissionDialog
import com.bravotix.benben.entry.AliPayEntry
import com.bravotix.benben.entry.AliPayResult
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.BuyHeatEntry
import com.bravotix.benben.entry.WxPayEntry
import com.bravotix.benben.event.RefreshPicEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.buy.adapter.BuyFilterAdapter
import com.bravotix.benben.ui.buy.dialog.PayModelDialog
import com.bravotix.benben.ui.setting.AgreementActivity
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import kotlinx.android.synthetic.main.activity_buy_filter.*

import org.greenrobot.eventbus.EventBus

import sj.keyboard.utils.EmoticonsKeyboardUtils
import sj.keyboard.widget.SoftKeyboardSizeWatchLayout

class BuyVipFIlterActivity : BaseActivity() {

    /**
     * Request code for the QR scanner; onActivityResult matches it to fill the code field.
     */
    val REQUEST_CAPTURE = 101
    lateinit var adapter: BuyFilterAdapter
    private lateinit var wechatReceiver: WechatReceiver
    lateinit var payDialog: PayModelDialog
    /**
     * Trade number of the last WeChat order sent, kept so checkWechatResult can verify it once the
     * broadcast arrives; null or empty there gives an "order info lost" toast.
     */
    var tradeno: String? = ""
    /**
     * Loaded once in initView with a default of false; when true the buy button refuses to open
     * the payment dialog.
     */
    private var youngModel: Boolean = false
    private var screenHeight: Int = 0

    override fun getLayoutId(): Int {
        return R.layout.activity_buy_filter
    }

    lateinit var api: IWXAPI
    /**
     * Receiver registration here is paired with unregisterReceiver in onDestroy.
     */
    override fun initView() {
        youngModel = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        wechatReceiver = WechatReceiver()
        val intentFilter = IntentFilter()
        intentFilter.addAction("wechat_receiver")
        // RECEIVER_NOT_EXPORTED limits the "wechat_receiver" action to broadcasts sent from inside
        // this app.
        registerReceiver(wechatReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        api = WXAPIFactory.createWXAPI(
            activity, "YOUR_WECHAT_APP_ID"
        )
        // Starts with no data; getBuyData fills the list once the product request returns.
        adapter = BuyFilterAdapter(null)
        buy_filter_ry.adapter = adapter
        buy_filter_ry.layoutManager = LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false)
        setPrivace()

        screenHeight = ScreenUtil.getSceenHeight(activity)
    }

    private fun setPrivace() {
        val s = "开通前请阅读《Benben收费服务协议》"
        val index_s = s.indexOf("《Benben收费服务协议》")
        // 14 is the length of the bracketed agreement title, 《 plus six Latin letters plus six
        // characters plus 》, so the span covers the whole title.
        val index_e = index_s + 14
        val spannableString = SpannableStringBuilder()
        spannableString.append(s)
        spannableString.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                startActivity(
                    Intent(mContext, AgreementActivity::class.java).putExtra(
                        "from",
                        "vip"
                    )
                )

            }

        }, index_s, index_e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        buy_filter_privace.text = spannableString
        spannableString.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)),
            index_s,
            index_e,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Without LinkMovementMethod the ClickableSpan receives no taps.
        buy_filter_privace.movementMethod = LinkMovementMethod.getInstance()
        buy_filter_privace.text = spannableString
    }

    /**
     * Both requests are sent at once, and their callbacks may arrive in either order.
     */
    override fun initData() {
        getBuyData()
        getVipData()
    }

    /**
     * Shows the expiry date when the server returns stat "ok" with a non-empty member string,
     * otherwise a "not yet activated" message; any other stat leaves the label unchanged.
     */
    private fun getVipData() {
        OkGo.post<BaseEntry<*>>(API.GET_VIP_DATA)
            .tag(activity)
            .execute(object :JsonCallback<BaseEntry<*>>(){
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    if (response.isSuccessful&&response.body().stat=="ok"){
                        val member = response.body().member
                        if (member!=null&&member.length>0){
                            buy_filter_data.text="有效期至："+response.body().member
                        }else{
                            buy_filter_data.text="您还没有开通高级筛选功能"
                        }
                    }
                }

            })
    }

    /**
     * The "site" value of "member" selects this screen's product set; a successful response
     * replaces the whole adapter list.
     */
    private fun getBuyData() {
        OkGo.post<BaseEntry<BuyHeatEntry>>(API.GET_PRODUCT)
            .tag(activity)
            .params("site","member")
            .execute(object : JsonCallback<BaseEntry<BuyHeatEntry>>() {
                override fun onSuccess(response: Response<BaseEntry<BuyHeatEntry>>) {
                    if (response.isSuccessful) {
                        adapter.setNewData(response.body().list)
                    }

                }

            })

    }

    override fun initEvent() {

        // Selecting the item whose pid is 12 shows the extra hint; every other item hides it.
        adapter.onItemClick = { view, position ->
            if (adapter.data[position].pid==12)
                buy_filter_vip_hint.visibility=View.VISIBLE
            else
                buy_filter_vip_hint.visibility=View.GONE
        }
        buy_filter_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                super.onReturn()
                finish()
            }
        })
        payDialog = PayModelDialog(mContext, intArrayOf(R.id.dialog_pay))
        // payModel 0 means Alipay and any other value means WeChat; the dialog closes after every
        // click this listener receives.
        payDialog.setOnBaseDialogItemClickListener { dialog, view ->
            if (view.id == R.id.dialog_pay) {
                // 支付
                if (payDialog.payModel == 0) {
                    //阿里
                    getAliPayEntry()
                } else {
                    //微信
                    getWxPayEntry()
                }
            }

            dialog.dismiss()
        }
        buy_filter_scan.setOnClickListener { startScan() }
        buy_filter_exchange.setOnClickListener {
            val code = "${buy_filter_eidt.text}"
            // An empty field is rejected locally, so no request is sent.
            if (code.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入正确的兑换码")
                return@setOnClickListener
            }
            cardPay(code)
        }
        buy_filter_buy.setOnClickListener {
            if (youngModel){
                TipsUtil.showToast(mContext,"青少年模式下禁用支付功能")
                return@setOnClickListener
            }
            // The price comes from the item at adapter.selP, so adapter.data must already hold
            // that index, which getBuyData provides.
            payDialog.amount = adapter.data[adapter.selP].price
            payDialog.show()
        }
        // Returning true consumes every touch, so the scroll view never scrolls from a user drag;
        // only the keyboard animation below moves the content.
        buy_filter_scroll.setOnTouchListener { v, event -> true }
        buy_filter_keyboard_watch.addOnResizeListener(object : SoftKeyboardSizeWatchLayout.OnResizeListener {
            override fun OnSoftPop(keyBoardHeight: Int) {
                // lift the content so the bottom area stays above the keyboard
                val target = screenHeight - buy_filter_bottom.bottom
                // Lifts the content so its bottom edge ends 30dp above the keyboard, e.g. screen
                // 2000, bottom 1700 gives target 300, and a 800 keyboard plus 90px (30dp at
                // density 3) gives a lift of 590.
                val diff2 = keyBoardHeight - target + ScreenUtil.dip2px(mContext,30)
                translationY(buy_filter_content, 0f, -diff2.toFloat())
                Log.i("buyvipfilter","-------------OnSoftPop---"+diff2+"----"+keyBoardHeight+"----"+screenHeight+"---"+buy_filter_bottom.bottom+"---"+buy_filter_scroll.bottom)
            }

            override fun OnSoftClose() {
                Log.i("buyvipfilter","-------------OnSoftClose")
                // Animates from whatever offset the content has now, so it also works after a
                // partial open animation.
                translationY(buy_filter_content, buy_filter_content.translationY, 0f)
            }

        })

    }

    /**
     * The lambda passed to request shows the permission explanation dialog 200ms later, only while
     * the activity is alive and granted is still true. The subscribe result may already have set
     * granted to false, in which case the dialog is skipped. The subscriber starts the scanner or
     * shows a toast, then always dismisses the dialog.
     */
    private fun startScan() {
        var granted = true
        RxPsermissionsUtils
            .request(
                activity,
                arrayOf<String>(
                    Manifest.permission.CAMERA
                )
            ) {
                buy_filter_buy?.postDelayed(
                    {
                        if (!activity.isFinishing && granted) {

                            permissionDialog.show(BasePermissionDialog.MODEL_AV)
                        }

                    }, 200
                )

            }
            .subscribe {
                granted = it
                if (granted) {
                    toScan()
                } else TipsUtil.showToast(activity, "您没有授权该权限，请在设置中打开授权")
                permissionDialog.dismiss()
            }
    }

    /**
     * Linear 300ms animation of translationY between the two given offsets, shared by keyboard
     * open and close.
     */
    private fun translationY(view: View, start: Float, end: Float) {
        val animY = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, start, end)
        animY.interpolator = LinearInterpolator()
        animY.duration = 300
        animY.start()
    }

    /**
     * The server message is shown for any successful HTTP response. Vip state changes only when
     * stat is "ok" and a non-empty member date comes back, and that date is written straight into
     * the expiry label.
     */
    private fun cardPay(card: String) {
        OkGo.post<BaseEntry<*>>(API.CARD_PAY)
            .tag(activity)
            .params("cn", card)
            .execute(object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    if (response.isSuccessful) {
                        TipsUtil.showToast(mContext, "${response.body().msg}")
                        if (response.body().stat == "ok") {

                            val member = response.body().member
                            if (member!=null&&member.length>0){
                                buy_filter_data.text = "有效期至：" + member
                                val loginEntry = application.loginEntry
                                loginEntry?.userinfor?.vip=true
                                application.userEntry?.vip=true
                                EventBus.getDefault().post(RefreshPicEvent())
                            }
                        }

                    }

                }

            })
    }

    /**
     * Asks the server for an Alipay order for the selected product; the returned order string goes
     * to realPayByAli.
     */
    private fun getAliPayEntry() {
        Log.i("buyvip", "----pid:" + adapter.data[adapter.selP].pid)
        OkGo.post<AliPayEntry>(API.GET_PAY_ORDER)
            .tag(activity)
            .params("pid", "${adapter.data[adapter.selP].pid}")
            .params("ptype", "ali")
            .execute(object : JsonCallback<AliPayEntry>() {
                override fun onSuccess(response: Response<AliPayEntry>) {
                    if (response.isSuccessful) {
                        Log.i("buyheatact", "---------onsuccess")
                        realPayByAli(response.body().order)
                    }
                }
            })
    }

    /**
     * Same order request as the Alipay path with ptype "wx"; the returned fields fill the WeChat
     * PayReq.
     */
    private fun getWxPayEntry() {
        OkGo.post<WxPayEntry>(API.GET_PAY_ORDER)
            .tag(activity)
            .params("pid", "${adapter.data[adapter.selP].pid}")
            .params("ptype", "wx")
            .execute(object : JsonCallback<WxPayEntry>() {
                override fun onSuccess(response: Response<WxPayEntry>) {
                    if (response.isSuccessful) {
                        Log.i(
                            "buyheatact", "---------onsuccess:" + adapter.data[adapter.selP].pid + "---"
                                    + response.body().order
                        )
                        realPayByWeChat(response.body().order)
                    }
                }
            })
    }

    /**
     * PayTask.pay blocks until the Alipay flow ends, so it runs on a new thread, and the result is
     * handed back to the UI thread through View.post.
     */
    private fun realPayByAli(order: AliPayEntry.OrderBean) {

        Thread(object : Runnable {
            override fun run() {

                val payTask = PayTask(activity)

                Log.i("BuyVipFilter", "----------order:${order.orderstring}")
                // 传入订单信息，获取sign等信息

                val info = payTask.pay(order.orderstring, true)
                // The Message is only used to carry the result string into the posted Runnable; it
                // is never sent to a Handler.
                val msg = Message()
                msg.obj = info
                buy_filter_privace.post(object : Runnable {
                    override fun run() {
                        val payResult = msg.obj as String
                        val aliPayResult = AliPayResult(payResult)

                        val resultInfo = aliPayResult.getResult()// 同步返回需要验证的信息
                        val resultStatus = aliPayResult.getResultStatus()
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            checkAlipayResult(resultInfo)

                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            TipsUtil.showToast(mContext, "支付结果确认中")
                        } else {
                            TipsUtil.showToast(mContext, "支付失败")
                        }
                    }

                })

            }
        }).start()

    }

    /**
     * Only when WeChat is installed is a request built and sent; otherwise the method returns
     * without any message. The result arrives later as the "wechat_receiver" broadcast handled by
     * WechatReceiver.
     */
    private fun realPayByWeChat(order: WxPayEntry.OrderBean) {
        Thread(Runnable {
            if (api.isWXAppInstalled) {
                val request = PayReq()
                request.appId = order.appid
                request.partnerId = order.partnerid
                request.prepayId = order.prepayid
                request.packageValue = order.packageX
                request.nonceStr = order.noncestr
                request.timeStamp = "${order.timestamp}"
                request.sign = order.sign
                // Stored before sendReq so tradeno already holds this order when the broadcast
                // triggers checkWechatResult.
                tradeno = order.tradeno
                api.sendReq(request)
            }
        }).start()

    }

    /**
     * Sends the synchronous Alipay result to the server; on stat "ok" it reloads the expiry label
     * through getVipData and marks the cached entries as vip.
     */
    private fun checkAlipayResult(resultInfo: String) {
        OkGo.post<BaseEntry<*>>(API.CHECK_ALI_ORDER)
            .tag(activity)
            .params("result", resultInfo)
            .execute(object : JsonCallback<BaseEntry<*>>() {
                override fun onSuccess(response: Response<BaseEntry<*>>) {
                    if (response.isSuccessful && response.body().stat == "ok") {
                        getVipData()
                        val loginEntry = application.loginEntry
                        loginEntry?.userinfor?.vip=true
                        application.userEntry?.vip=true
                        EventBus.getDefault().post(RefreshPicEvent())
                        TipsUtil.showToast(mContext, "开通成功")
                    }
                }

            })
    }

    /**
     * Verifies the stored trade number with the server, then applies the same success steps as the
     * Alipay check.
     */
    private fun checkWechatResult() {
        if (tradeno.isNullOrEmpty()) {
            TipsUtil.showToast(mContext, "订单信息丢失")
        } else
            OkGo.post<BaseEntry<*>>(API.CHECK_WX_ORDER)
                .tag(activity)
                .params("tradeno", tradeno)
                .execute(object : JsonCallback<BaseEntry<*>>() {
                    override fun onSuccess(response: Response<BaseEntry<*>>) {
                        if (response.isSuccessful && response.body().stat == "ok") {
                            getVipData()
                            val loginEntry = application.loginEntry
                            loginEntry?.userinfor?.vip=true
                            application.userEntry?.vip=true
                            EventBus.getDefault().post(RefreshPicEvent())
                            TipsUtil.showToast(mContext, "开通成功")
                        }
                    }

                })
    }

    inner class WechatReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // A broadcast with no errCode defaults to -3 and is handled as a failure; only 0 leads
            // to server verification.
            val errCode = intent.getIntExtra("errCode", -3)
            if (errCode == 0) {
                checkWechatResult()
            } else {
                TipsUtil.showToast(mContext, "支付失败")
            }
        }

    }

    override fun onDestroy() {
        EmoticonsKeyboardUtils.closeSoftKeyboard(this)
        super.onDestroy()
        unregisterReceiver(wechatReceiver)
    }

    private fun toScan() {
        val it = Intent(mContext, CaptureActivity::class.java)
        startActivityForResult(it, REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only result code 0xa1 is accepted; the scanned text replaces the content of the
        // redemption field, and the user still has to press exchange.
        if (resultCode == 0xa1) {
            if (requestCode == REQUEST_CAPTURE && data != null) {
                val code = data.getStringExtra("qr_scan_result")
                buy_filter_eidt.setText(code)
            }
        }

    }

}
