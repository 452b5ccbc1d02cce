/*
 * Changes the account phone number in two stages: the current number is confirmed with an SMS
 * code, then a new number is entered and confirmed with its own code. The current number comes
 * from the "userEntry" shared preferences, and without one the screen closes. A code for it is
 * requested as soon as the screen opens. Entering any non-empty old code slides the old panel out
 * and the new panel in. Both codes and numbers are then sent together in modifyPhone, which on
 * "ok" logs the user out and opens LoginActivity. Both get-code buttons share one countTimer,
 * which each successful request restarts and onDestroy cancels.
 */
package com.bravotix.benben.ui.setting

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.widget.TextView
import com.lzy.okgo.OkGo
import com.lzy.okgo.model.Response
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.BaseEntry
import com.bravotix.benben.event.FinishEvent
import com.bravotix.benben.event.LogoutEvent
import com.bravotix.benben.model.API
import com.bravotix.benben.model.callback.JsonCallback
import com.bravotix.benben.ui.login.LoginActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.TipsUtil
import kotlinx.android.synthetic.main.activity_modify_phone.*
import org.greenrobot.eventbus.EventBus

/**
 * 更换手机号码
 */
class ModifyPhoneActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_modify_phone

    /**
     * oldPhone is filled in initData; oldCode is captured when the old panel is confirmed and is
     * sent later with the new number.
     */
    var oldPhone = ""
    var oldCode = ""
    var countTimer: CountDownTimer? = null

    override fun initView() {
    }

    override fun initData() {
        val phone = getSharedPreferences("userEntry", Activity.MODE_PRIVATE).getString("phone", "")
        if (phone.isNullOrEmpty()) {
            finish()
            return
        } else {
            oldPhone = phone

            // Keeps the first three characters and everything from index 9 on; for 13812345678 the
            // text shows "138*****78".
            mf_ph_old_phone.text = "验证码已发送至您的手机号${oldPhone.substring(0, 3)}*****${oldPhone.substring(9)}"

            getCode("old", oldPhone)
        }
    }

    override fun initEvent() {
        mf_ph_bg.setOnClickListener {
            finish()
        }
        mf_ph_old_getcode.setOnClickListener {
            getCode("old", oldPhone)
        }
        mf_ph_old_sure.setOnClickListener {
            // The old code is only checked for being non-empty here; the server first sees it in
            // modifyPhone.
            oldCode = mf_ph_old_code.text.toString().trim()
            if (oldCode.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入验证码")
                return@setOnClickListener
            }

            toSetNewPhone()
        }
        mf_ph_new_getcode.setOnClickListener {
            val newPhone = mf_ph_new_phone.text.toString().trim()
            if (newPhone.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入手机号")
                return@setOnClickListener
            }

            // The new number is only checked for being non-empty before the request.
            getCode("new", newPhone)
        }
        mf_ph_new_sure.setOnClickListener {
            val newPhone = mf_ph_new_phone.text.toString().trim()
            val newCode = mf_ph_new_code.text.toString().trim()
            if (newPhone.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入手机号")
                return@setOnClickListener
            }

            if (newCode.isEmpty()) {
                TipsUtil.showToast(mContext, "请输入验证码")
                return@setOnClickListener
            }

            modifyPhone(oldCode, newPhone, newCode)
        }

        // Tapping a panel's background hides the soft keyboard.
        mf_ph_old_gp.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(activity)
        }

        mf_ph_new_gp.setOnClickListener {
            ScreenUtil.hideSoftKeyboard(activity)
        }
    }

    private fun toSetNewPhone() {
        ScreenUtil.hideSoftKeyboard(activity)
        // Moves the old panel from its place to one screen width to the right, off screen.
        val oanim = ObjectAnimator.ofFloat(mf_ph_old_gp, "translationX", 0f, ScreenUtil.getDisplayWidthPixels(mContext).toFloat() * 1)
        oanim.duration = 400

        // The new panel starts one screen width to the left and slides to its resting place.
        val oanim2 = ObjectAnimator.ofFloat(mf_ph_new_gp, "translationX", ScreenUtil.getDisplayWidthPixels(mContext).toFloat() * -1, 0f)
        oanim2.duration = 400

        val setanim = AnimatorSet()
        // Runs one after the other: the old panel leaves in 400 ms, then the new one enters in 400
        // ms, 800 ms in total.
        setanim.playSequentially(oanim, oanim2)
        setanim.start()
    }


    override fun finish() {
        super.finish()
        // Every finish, including a tap on mf_ph_bg, plays the closing transition.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

    override fun onDestroy() {
        // A running countdown would keep updating this screen's buttons after it is gone.
        countTimer?.cancel()
        super.onDestroy()
    }

    /**
     * 获取验证码
     * +t             string          old/new     老手机号获取验证码 和新手机号获取验证码区分  old 为老手机号码
     * +m             string                     需要获取验证码的手机号
     */
    private fun getCode(type: String, phone: String) {
        // Tagging with this ties the request to this activity in OkGo.
        OkGo.post<BaseEntry<*>>(API.GET_CHANGE_CODE)
                .tag(this)
                .params("t", type)
                .params("m", phone)
                .execute(object : JsonCallback<BaseEntry<*>>() {
                    override fun onSuccess(response: Response<BaseEntry<*>>?) {
                        if (response!!.isSuccessful) {
                            TipsUtil.showToast(mContext, "${response.body().msg}")
                            // The countdown starts only when stat is "ok"; otherwise the button
                            // stays clickable for another try.
                            if (response.body().stat == "ok")
                                changeGetCodeState(type)
                        }
                    }
                })
    }

    /**
     * 修改手机号
     * +om            string                     老手机号码
     * +ov            string                     老手机号码收到的验证码
     * +nm            string                     新手机号码
     * +nv            string                     新手机号码收到的验证码
     */
    private fun modifyPhone(ov: String, nm: String, nv: String) {
        OkGo.post<BaseEntry<*>>(API.MODIFY_PHONE)
                .tag(this)
                .params("om", oldPhone)
                .params("ov", ov)
                .params("nm", nm)
                .params("nv", nv)
                .execute(object : JsonCallback<BaseEntry<*>>() {
                    override fun onSuccess(response: Response<BaseEntry<*>>?) {
                        if (response!!.isSuccessful) {
                            TipsUtil.showToast(mContext, "${response.body().msg}")
                            if (response.body().stat == "ok") {
                                clearUser()
                            }
                        }
                    }
                })
    }

    private fun clearUser() {
        // Other screens subscribed to these events react first, then the login screen opens with
        // from set to "logout".
        EventBus.getDefault().post(LogoutEvent())
        EventBus.getDefault().post(FinishEvent())
        mContext.startActivity(Intent(mContext, LoginActivity::class.java).putExtra("from", "logout"))
    }

    private fun changeGetCodeState(type: String) {
        // type selects which button counts down; any value other than "old" or "new" changes
        // nothing.
        if (type == "old") {
            startCountDown(mf_ph_old_getcode)
        } else if (type == "new") {
            startCountDown(mf_ph_new_getcode)
        }
    }

    private fun startCountDown(codeButton: TextView) {
        // Stops any running countdown first, so only one timer ever drives a button.
        countTimer?.cancel()
        // Runs for 60 seconds with a tick each second, and the button is disabled on every tick.
        countTimer = object : CountDownTimer(60000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                codeButton.isClickable = false
                codeButton.isFocusable = false
                // Example: at 59990 ms left, round(59.99) is 60, minus 1 gives "(59s)".
                codeButton.text = "(" + (Math.round(millisUntilFinished.toDouble() / 1000) - 1) + "s)"
            }

            // When the 60 seconds end, the button is enabled again and offers a new request.
            override fun onFinish() {
                codeButton.isClickable = true
                codeButton.isFocusable = true
                codeButton.text = "重新获取"
            }
        }
        countTimer!!.start()
    }
}
