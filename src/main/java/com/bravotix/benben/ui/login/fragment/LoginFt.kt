/*
 * Phone-number and SMS-code login screen that must be hosted by LoginActivity. The code button
 * sends LoginModel.getCode and starts a 60-second countdown that locks the button. The login
 * button checks the agreement tick and both fields, then calls LoginModel.login. An "ok" reply is
 * stored in QzApplication and shared preferences, and the push alias is set. The host activity is
 * then told which step comes next, based on the profile fields. setPermissionTxt makes two ranges
 * of the agreement text open AgreementActivity.
 */
package com.bravotix.benben.ui.login.fragment

import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import com.google.gson.Gson
import com.lzy.okgo.model.Response
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseFragment
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.entry.LoginEntry
import com.bravotix.benben.model.LoginModel
import com.bravotix.benben.model.callback.DialogCallback
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.ui.setting.AgreementActivity
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.ft_login.*

/**
 * 登录界面
 */
class LoginFt : BaseFragment() {
    // Only one countdown runs at a time: startCountDown cancels this before replacing it, and
    // onDestroyView cancels it.
    var countTimer: CountDownTimer? = null

    // Starts false for each new fragment. The rule view's click toggles it, and login is refused
    // while it is false.
    private var isChecked = false//是否勾选同意用户协议


    override fun getLayoutId(): Int {
        return R.layout.ft_login
    }

    override fun initView() {
        setPermissionTxt()
    }

    override fun initData() {

    }

    override fun initEvent() {
        //登录
        ft_login_next.setOnClickListener {
            // The agreement check runs before the field checks, so with it unticked the user sees
            // only this toast, even if the fields are empty.
            if (!isChecked) {
                TipsUtil.showToast(
                    mContext,
                    "请您阅读《用户协议》与《隐私政策》后并勾选同意按钮才能登录"
                )
                return@setOnClickListener
            }
            // Both values are trimmed, so input of only spaces counts as empty.
            val phone = ft_login_phone.text.toString().trim()
            val code = ft_login_code.text.toString().trim()
            if (phone.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入手机号")
                return@setOnClickListener
            }
            if (code.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入验证码")
                return@setOnClickListener
            }
            login(mContext!!, phone, code)
        }

        //同意勾选
        ft_login_rule.setOnClickListener {
            // The icon is chosen from the old value before it flips: unticked shows
            // login_rule_read2 and becomes ticked.
            if (isChecked) {
                ft_login_rule.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.mipmap.login_rule_unread2,
                    0,
                    0,
                    0
                )
            } else {
                ft_login_rule.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.mipmap.login_rule_read2,
                    0,
                    0,
                    0
                )
            }
            isChecked = !isChecked
        }

        //发送验证码
        ft_login_getcode.setOnClickListener {
            val phone = ft_login_phone.text.toString().trim()
            if (phone.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入手机号")
                return@setOnClickListener
            }
            // The countdown starts right after the request is sent, not when the reply arrives, so
            // the button stays locked for the full minute whatever the reply.
            requestCode(mContext!!, phone)
            ft_login_getcode.setTextColor(ContextCompat.getColor(mContext!!, R.color.tv_999))
            startCountDown()
        }
        login_bg.setOnClickListener { login_keyboard.reset() }
    }

    private fun requestCode(
        mContext: Context,
        phone: String,
    ) {
        // Any msg in the reply is toasted first. A stat of "ok" then adds a second toast
        // confirming the code was sent. A null response shows nothing.
        LoginModel.getCode(mContext, phone, object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>?) {
                if (response != null) {
                    if (response.body().msg != null) TipsUtil.showToast(
                        context,
                        response.body().msg
                    )
                    if (TextUtils.equals("ok", response.body().stat)) {
                        TipsUtil.showToast(mContext, "验证码已发送")
                    }
                }
            }
        })
    }

    private fun login(
        context: Context,
        phone: String,
        code: String
    ) {
        // Three outcomes are handled. A non-successful HTTP status toasts the code. A stat other
        // than "ok" toasts the server msg. An "ok" stat stores the session and moves on.
        LoginModel.login(context, phone, code, object : DialogCallback<LoginEntry>(activity, "正在登陆...") {
            override fun onSuccess(response: Response<LoginEntry>?) {
                if (response != null) {
                    val entry = response.body()
                    if (response.isSuccessful) {
                        // loginEntry is set for any successful HTTP reply, before stat is checked.
                        QzApplication.get().loginEntry = entry//储存登录信息
                        //用于保存到用户sp的map
                        val map = HashMap<String, Any>()
                        val gson = Gson()
                        // Lists go into the map as Gson JSON strings. The map is only written to
                        // preferences on "ok".
                        val interestStr = gson.toJson(entry.interest)
                        val objectlistStr = gson.toJson(entry.objectlist)
                        map["objectList"] = objectlistStr
                        map["interest"] = interestStr
                        if (TextUtils.equals(entry.stat, "ok")) {
                            // userEntry and isLogin are set only on stat "ok".
                            // LoginActivity.initView later reads userEntry with !!.
                            QzApplication.get().userEntry = entry.userinfor//储存用户信息使用
                            QzApplication.get().isLogin = true
                            val userinfor = entry.userinfor
                            map["token"] = entry.token
                            map["phone"] = phone
                            map["intro"] = userinfor.introduction
                            map["object"] = userinfor.`object`
                            map["label"] = userinfor.label
                            map["nick"] = userinfor.nick
                            map["birth"] = userinfor.birth
                            map["sex"] = userinfor.sex
                            map["face"] = userinfor.face
                            map["uid"] = userinfor.uid
                            map["city"] = userinfor.city
                            map["edu"] = userinfor.education
                            map["weight"] = userinfor.weight
                            map["height"] = userinfor.height
                            map["xz"] = userinfor.constellation
                            map["latitude"] = userinfor.latitude
                            map["longitude"] = userinfor.longitude
                            val urllistStr = gson.toJson(userinfor.pic)
                            map["pic"] = urllistStr
                            // The alias is only set when push registration has already succeeded.
                            // Its result is only logged, so login continues either way.
                            if (application.upushRegistSuccess) {
                                val mPushAgent: PushAgent =
                                    PushAgent.getInstance(mContext)
                                mPushAgent.setAlias(userinfor.uid.toString(), "benben") { isSuccess, message ->
                                    Log.i(
                                        "PushHelper",
                                        "setAlias $isSuccess msg:$message"
                                    )
                                }
                            }

                            //保存之后再跳转
                            StorageUtil.SPSave(context, "userEntry", map)

                            // Runs after StorageUtil.SPSave, so preferences are written before
                            // leaving. Missing sex, birth or nick goes to setInfor. A full profile
                            // with an empty object goes to setAim. Otherwise loginSuccess opens
                            // MainActivity. The casts require the host to be LoginActivity.
                            if (!userinfor.sex.isEmpty() && !userinfor.birth.isEmpty() && !userinfor.nick.isEmpty()) {
                                if (userinfor.`object`.isEmpty()) {
                                    (activity as LoginActivity).setAim()
                                } else {
                                    (activity as LoginActivity).loginSuccess()
                                }
                            } else {
                                (activity as LoginActivity).setInfor()
                            }
                        } else {
                            TipsUtil.showToast(context, entry.msg)
                        }
                    } else {
                        // Shows only the numeric HTTP status, for example "500".
                        TipsUtil.showToast(context, response.code().toString())
                    }
                }
            }
        })
    }

    private fun startCountDown() {
        // Cancelling the earlier timer keeps two countdowns from writing to the button at once.
        if (countTimer != null) {
            countTimer?.cancel()
        }
        countTimer = object : CountDownTimer(60 * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Each write checks the synthetic view for null, because a tick can arrive after
                // the fragment's view is gone.
                if (ft_login_getcode != null) {
                    ft_login_getcode.isClickable = false
                }
                if (ft_login_getcode != null) {
                    ft_login_getcode.isFocusable = false
                }
                if (ft_login_getcode != null) {
                    // The seconds are rounded, then lowered by one. A tick at 59,990 ms rounds to
                    // 60 and shows "(59s)". One at 1,010 ms shows "(0s)".
                    val second = Math.round(millisUntilFinished.toDouble() / 1000) - 1
                    ft_login_getcode.text = "(" + second + "s)"
                }
            }

            // The button becomes clickable and focusable again, reads 重新获取 and gets back tv_000.
            // This undoes the tv_999 colour set when the code was requested.
            override fun onFinish() {
                if (ft_login_getcode != null) {
                    ft_login_getcode.isClickable = true
                }
                if (ft_login_getcode != null) {
                    ft_login_getcode.isFocusable = true
                }
                if (ft_login_getcode != null) {
                    ft_login_getcode.text = "重新获取"
                }
                if (ft_login_getcode != null) {
                    ft_login_getcode.setTextColor(
                        ContextCompat.getColor(
                            mContext!!,
                            R.color.tv_000
                        )
                    )
                }
            }
        }
        countTimer!!.start()
    }

    /**
     * 设置文字内容
     */
    private fun setPermissionTxt() {
        // Offsets 6 to 10 and 11 to 15, end exclusive, are character positions in
        // R.string.login_rule. They must change if that string's wording changes.
        val ssb = SpannableStringBuilder()
        ssb.append(getString(R.string.login_rule))
        // This range opens AgreementActivity with from = "agreement"; the second range uses from =
        // "privacy".
        ssb.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                context!!.startActivity(
                    Intent(
                        context,
                        AgreementActivity::class.java
                    ).putExtra("from", "agreement")
                )
            }
        }, 6, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ft_login_rule.text = ssb
        //设置颜色
        val foregroundColorSpan = ForegroundColorSpan(
            ContextCompat.getColor(
                mContext!!,
                R.color.white
            )
        )
        // Each clickable range also gets a white ForegroundColorSpan over the same offsets.
        ssb.setSpan(foregroundColorSpan, 6, 10, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    context!!.startActivity(
                        Intent(
                            context,
                            AgreementActivity::class.java
                        ).putExtra("from", "privacy")
                    )
                }
            },
            11,
            15,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        ft_login_rule.text = ssb
        val foregroundColorSpan2 = ForegroundColorSpan(
            ContextCompat.getColor(
                mContext!!,
                R.color.white
            )
        )
        ssb.setSpan(foregroundColorSpan2, 11, 15, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        // LinkMovementMethod lets the ClickableSpans receive taps. The final setText runs after
        // all four spans are on the builder.
        ft_login_rule.movementMethod = LinkMovementMethod.getInstance()
        ft_login_rule.text = ssb
    }

    override fun onDestroyView() {
        // The countdown writes to this fragment's views, so it stops with them.
        countTimer?.cancel()
        super.onDestroyView()
    }
}
