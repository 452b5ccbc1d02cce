/*
 * Runs a two-step phone login in which one edit field first takes a phone number and then a
 * verification code. The integer model holds the step. setNextModel checks the phone, slides the
 * views, asks for a code, starts a 60-second countdown and moves to step 1; in step 1 it sends the
 * phone and code to login. Any model above 1 resets the views to the phone step, and requestCode
 * uses that by setting 3 when a code request fails. A good login is stored in the application
 * object and storage, then LoginActivity is told which screen follows.
 */
package com.bravotix.benben.ui.login.fragment

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.os.CountDownTimer
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextWatcher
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
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.umeng.message.PushAgent
import kotlinx.android.synthetic.main.ft_login2.*

class LoginFt2 : BaseFragment() {
    // Step counter: 0 is phone entry, 1 is code entry, and setNextModel treats every other value
    // as a reset back to 0.
    var model = 0
    var countTimer: CountDownTimer? = null

    // While true, taps on the resend button are ignored, so a running countdown cannot be
    // restarted from it.
    var timerStart = false
    var code = ""
    // Filled in step 0 and reused in step 1 and by the resend button, because by then the edit
    // field holds the code, not the number.
    var phone = ""
    private var isChecked = false
    // True while either animator set runs; the text watcher returns early then, so the setText("")
    // done mid-animation does not change which button is visible.
    var animing = false
    // animSet1 slides the views out and animSet2 slides them back; both sets live on the fragment
    // so the reset branch of setNextModel can cancel them.
    val animSet1 = AnimatorSet()
    val animSet2 = AnimatorSet()

    override fun initView() {
        setPermissionTxt()
    }

    override fun initEvent() {
        ft_login2_edit.addTextChangedListener(textWacher)
        // Nothing moves forward until the agreement text has been tapped to set isChecked; only
        // the toast is shown.
        ft_login2_sure.setOnClickListener {
            if (!isChecked) {
                TipsUtil.showToast(mContext, "请您阅读《用户协议》与《隐私政策》后并勾选同意按钮才能登录")
                return@setOnClickListener
            }
            setNextModel()
        }
        // Resend path for step 1: it sends the stored phone, not the field's text, and is blocked
        // while the countdown runs.
        ft_login2_getcode.setOnClickListener {
            if (timerStart) return@setOnClickListener
            if (phone.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入手机号")
                return@setOnClickListener
            }
            // If mContext is null no request is sent, but the countdown below still starts.
            mContext?.let { requestCode(it, phone) }
            startCountDown()
        }
        ft_login2_rule.setOnClickListener {
            // The drawable is picked from the value before the flip: unchecked shows the read
            // icon, then isChecked becomes true.
            if (isChecked) {
                ft_login2_rule.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.login_rule_unread2, 0, 0, 0)
            } else {
                ft_login2_rule.setCompoundDrawablesRelativeWithIntrinsicBounds(R.mipmap.login_rule_read2, 0, 0, 0)
            }

            isChecked = !isChecked;
        }
        ft_login2_bg.setOnClickListener {
            login2_keyboard.reset()
        }
    }

    var textWacher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        // Acts only in step 1 outside animations. With an empty field the resend button shows;
        // typing the first digit hides it and shows the login button.
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (model != 1) return
            if (animing) return
            if (s == null || s.isEmpty()) {
                ft_login2_sure.visibility = View.GONE
                ft_login2_getcode.visibility = View.VISIBLE
            } else {
                ft_login2_sure.visibility = View.VISIBLE
                ft_login2_getcode.visibility = View.GONE
            }
        }
    }

    fun setNextModel() {
        when (model) {
            0 -> {
                phone = ft_login2_edit.text.toString().trim()
                if (phone.isEmpty()) {
                    TipsUtil.showToast(mContext, "请输入手机号")
                    return
                }
                // Only the trimmed length is checked: a 7-character entry is rejected, any 11
                // characters pass.
                if (phone.length != 11) {
                    TipsUtil.showToast(mContext, "请输入正确的手机号")
                    return
                }
                // The animation runs asynchronously, so model++ below has already made model 1 by
                // the time animSet1 ends and clears the field.
                setAnim()
                requestCode(mContext!!, phone)
                startCountDown()
                model++
            }
            1 -> {
                code = ft_login2_edit.text.toString().trim()
                // phone comes from step 0 and is still required here, because the reset branch can
                // be reached without clearing it.
                if (phone.isEmpty()) {
                    TipsUtil.showToast(mContext, "请输入手机号")
                    return
                }
                if (code.isEmpty()) {
                    TipsUtil.showToast(mContext, "请输入验证码")
                    return
                }
                login(mContext!!, phone, code)
            }
            else -> {
                // Reset branch: cancelling both sets fires their onAnimationCancel, which clears
                // animing, and the rest restores the phone-step prefix, hint, icon and buttons.
                model = 0
                animSet1.cancel()
                animSet2.cancel()
                ft_login2_hint.text = "+86"
                ft_login2_edit.hint = "请输入手机号"
                ft_login2_sure.text = ""
                ft_login2_sure.setCompoundDrawablesWithIntrinsicBounds(
                        0, 0, R.mipmap.login2_getcode, 0
                )
                ft_login2_sure.visibility = View.VISIBLE
                ft_login2_getcode.visibility = View.GONE

                // A cancelled animation can leave views part-way off-screen, so every translation
                // is put back to 0.
                ft_login2_sure.translationX = 0f
                ft_login2_hint.translationX = 0f
                ft_login2_edit.translationX = 0f
            }
        }
    }

    private fun setAnim() {
        // Out: prefix 80dp left, field 280dp right, button 100dp right; in: prefix and field from
        // those offsets back to 0, each set over 500 ms.
        val hintOutAnim = ObjectAnimator.ofFloat(ft_login2_hint, "translationX", 0f, ScreenUtil.dip2px(mContext, 80) * -1f)
        val hintInAnim = ObjectAnimator.ofFloat(ft_login2_hint, "translationX", ScreenUtil.dip2px(mContext, 80) * -1f, 0f)
        val sureOutAnim = ObjectAnimator.ofFloat(ft_login2_sure, "translationX", 0f, ScreenUtil.dip2px(mContext, 100) * 1f)//侧滑消失
        val editOutAnim = ObjectAnimator.ofFloat(ft_login2_edit, "translationX", 0f, ScreenUtil.dip2px(mContext, 280) * 1f)
        val editInAnim = ObjectAnimator.ofFloat(ft_login2_edit, "translationX", ScreenUtil.dip2px(mContext, 280) * 1f, 0f)
        animSet1.duration = 500
        animSet2.duration = 500
        animSet1.playTogether(hintOutAnim, editOutAnim, sureOutAnim)
        animSet2.playTogether(hintInAnim, editInAnim)
        animSet1.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            // The field switches to code entry while it is off-screen; the button is hidden and
            // moved back to 0 so the watcher can show it when typing starts.
            override fun onAnimationEnd(animation: Animator) {
                ft_login2_hint.text = "验证码"
                ft_login2_edit.hint = "请输入验证码"
                ft_login2_edit.setText("")
                ft_login2_sure.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                ft_login2_sure.text = "登录"
                ft_login2_sure.visibility = View.GONE
                ft_login2_sure.translationX = 0f
                // Chaining here makes the slide-in begin only after the slide-out ends.
                animSet2.start()
            }

            override fun onAnimationCancel(animation: Animator) {
                animing = false
            }

            override fun onAnimationStart(animation: Animator) {
                animing = true
            }
        })
        animSet2.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {}

            override fun onAnimationEnd(animation: Animator) {
                // The resend button appears only at the very end, when the field is still empty.
                ft_login2_getcode.visibility = View.VISIBLE
                animing = false
            }

            override fun onAnimationCancel(animation: Animator) {
                animing = false
            }

            override fun onAnimationStart(animation: Animator) {
                animing = true
            }
        })
        animSet1.start()
    }

    private fun requestCode(mContext: Context, phone: String) {
        // For this one number no request is sent; callers still start the countdown and step 0
        // still moves to step 1.
        if (phone == "19900000000") return
        LoginModel.getCode(mContext, phone, object : JsonCallback<BaseEntry<*>>() {
            override fun onSuccess(response: Response<BaseEntry<*>>?) {
                // The server's msg, if any, is shown first; stat "ok" adds a sent toast, any other
                // stat goes back to the phone step.
                if (response!!.isSuccessful) {
                    response.body().msg?.let { TipsUtil.showToast(context, it) }
                    if (TextUtils.equals("ok", response.body().stat))
                        TipsUtil.showToast(mContext, "验证码已发送")
                    else {
                        //回到输入手机号
                        model = 3
                        // 3 is above 1, so setNextModel takes its reset branch.
                        setNextModel()
                    }
                } else {
                    TipsUtil.showToast(mContext, "error")
                    //回到输入手机号
                    model = 3
                    setNextModel()
                }
            }

            // A failed request shows the HTTP code and message, then resets to the phone step like
            // a refused one.
            override fun onError(response: Response<BaseEntry<*>>?) {
                super.onError(response)
                TipsUtil.showToast(mContext, "${response?.code()}  ${response?.message()}")
                //回到输入手机号
                model = 3
                setNextModel()
            }
        })
    }

    private fun login(context: Context, phone: String, code: String) {
        LoginModel.login(context, phone, code, object : DialogCallback<LoginEntry>(activity, "正在登陆...") {
            override fun onSuccess(response: Response<LoginEntry>?) {
                response?.let { response ->
                    if (response.isSuccessful) {
                        val loginEntry = response.body()
                        // The entry is kept on the application object even when stat is not "ok";
                        // userEntry and isLogin are set only on "ok".
                        QzApplication.get().loginEntry = loginEntry
                        val map = HashMap<String, Any>()
                        val gson = Gson()
                        // interest and objectlist are stored as JSON strings; the map is only
                        // saved inside the "ok" branch.
                        val interest = gson.toJson(loginEntry.interest)

                        map["objectList"] = gson.toJson(loginEntry.objectlist)
                        map["interest"] = interest

                        if (TextUtils.equals(loginEntry.stat, "ok")) {
                            QzApplication.get().userEntry = loginEntry.userinfor
                            QzApplication.get().isLogin = true
                            val userEntry = loginEntry.userinfor

                            map["token"] = loginEntry.token
                            map["phone"] = phone
                            map["intro"] = userEntry.introduction
                            map["object"] = userEntry.`object`
                            map["label"] = userEntry.label
                            map["nick"] = userEntry.nick
                            map["birth"] = userEntry.birth
                            map["sex"] = userEntry.sex
                            map["face"] = userEntry.face
                            map["uid"] = userEntry.uid
                            map["city"] = userEntry.city
                            map["edu"] = userEntry.education
                            map["weight"] = userEntry.weight
                            map["height"] = userEntry.height
                            map["xz"] = userEntry.constellation
                            map["latitude"] = userEntry.latitude
                            map["longitude"] = userEntry.longitude
                            map["pic"] = gson.toJson(userEntry.pic)

                            // The push alias is the uid and is set only when push registration had
                            // succeeded.
                            if (application.upushRegistSuccess) {
                                PushAgent.getInstance(mContext).setAlias(userEntry.uid.toString(), "benben") { isSuccess, message -> Log.i("PushHelper", "setAlias ${isSuccess} msg:${message}") }
                            }
                            // The whole map is saved under the key "userEntry".
                            StorageUtil.SPSave(context, "userEntry", map)

                            // Routing: if sex, birth and nick are all set, an empty object leads
                            // to setAim and otherwise to loginSuccess; if any of the three is
                            // empty, setInfor is called, e.g. an empty nick always gives setInfor.
                            if (userEntry.sex.isNotEmpty() && userEntry.birth.isNotEmpty() && userEntry.nick.isNotEmpty()) {
                                if (userEntry.`object`.isEmpty()) {
                                    (activity as LoginActivity).setAim()
                                } else {
                                    (activity as LoginActivity).loginSuccess()
                                }
                            } else {
                                (activity as LoginActivity).setInfor()
                            }
                        } else {
                            TipsUtil.showToast(context, loginEntry.msg)
                        }
                    } else {
                        // An unsuccessful HTTP response shows only its numeric status code.
                        TipsUtil.showToast(context, response.code().toString())
                    }
                }
            }
        })
    }

    private fun startCountDown() {
        // Cancelling first means repeated calls, from step 0 and from resend, never leave two
        // timers updating the same button.
        countTimer?.cancel()
        // 60000 ms total with a tick every 1000 ms.
        countTimer = object : CountDownTimer(60000, 1000) {
            override fun onFinish() {
                // ?.let skips the update whenever the synthetic view lookup yields null.
                ft_login2_getcode?.let {
                    it.text = "重新获取"
                }
                timerStart = false
            }

            override fun onTick(millisUntilFinished: Long) {
                ft_login2_getcode?.let {
                    "(${Math.round(millisUntilFinished.toDouble().div(1000)).minus(1)}s)".also {
                        label ->
                        it.text = label
                    }
                }
                // The flag is set in onTick, not when the timer starts. It is cleared in onFinish,
                // or in onDestroyView with the timer.
                timerStart = true
            }
        }
        countTimer!!.start()
    }

    private fun setPermissionTxt() {
        val builder = SpannableStringBuilder()
        // The span offsets below are fixed character positions, so they depend on the text of
        // login_rule.
        builder.append(getString(R.string.login_rule))
        //设置部分文字可点击
        var clickableSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                //点击事件处理
                context!!.startActivity(Intent(context, AgreementActivity::class.java).putExtra("from", "agreement"))
            }
        }
        // Characters 6 to 10 open AgreementActivity with from set to "agreement"; 11 to 15 open it
        // with "privacy".
        builder.setSpan(clickableSpan, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ft_login2_rule.text = builder
        //设置部分文字颜色
        var foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.mian_color))
        builder.setSpan(foregroundColorSpan, 6, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                //点击事件处理
                context!!.startActivity(Intent(context, AgreementActivity::class.java).putExtra("from", "privacy"))
            }
        }
        builder.setSpan(clickableSpan, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ft_login2_rule.text = builder
        //设置部分文字颜色
        foregroundColorSpan = ForegroundColorSpan(ContextCompat.getColor(mContext!!, R.color.mian_color))
        builder.setSpan(foregroundColorSpan, 11, 15, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        //配置给TextView
        ft_login2_rule.movementMethod = LinkMovementMethod.getInstance()
        // Assigned again after every span is added, so the view shows the full set of links and
        // colours.
        ft_login2_rule.text = builder
    }

    override fun onDestroyView() {
        // The watcher and the countdown touch this fragment's views, so they stop before the
        // views go away; a view made again may ask for a code at once.
        ft_login2_edit.removeTextChangedListener(textWacher)
        countTimer?.cancel()
        timerStart = false
        super.onDestroyView()
    }

    override fun getLayoutId(): Int {
        // Layout that supplies the ft_login2_* and login2_keyboard views used throughout.
        return R.layout.ft_login2
    }

    override fun initData() {

    }
}
