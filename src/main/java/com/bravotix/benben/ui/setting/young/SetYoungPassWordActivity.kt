/*
 * Sets or checks the youth-mode password from a split digit input, depending on the stored
 * "youngModel" flag. initView reads the flag. When the mode is on, it switches the texts to the
 * turn-off wording and shows a "forgot password" line whose link opens HelpActivity. Once the
 * input is complete, editInputCompleted either stores the entered text as the new password and
 * turns the mode on, or compares the text with the stored password and turns the mode off. In both
 * cases it writes "youngPw" and "youngModel" to storage and posts a YoungModelEvent carrying the
 * new state.
 */
package com.bravotix.benben.ui.setting.young

import android.content.Intent
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat

import com.bravotix.benben.widget.topbar.SimpBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.event.YoungModelEvent
import com.bravotix.benben.ui.setting.HelpActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.SplitEditText
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar

import org.greenrobot.eventbus.EventBus

class SetYoungPassWordActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_setyoung_pw

    /**
     * Read once in initView; it decides whether a completed input sets a new password or checks
     * the old one.
     */
    private var model = false

    override fun initView() {
        model = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        if (model) {
            setForgetTxt()
            findViewById<QzTextView>(R.id.young_pw_title).text = "关闭青少年模式"
            findViewById<QzTextView>(R.id.young_pw_contnet).text = "请输入密码确认"
            findViewById<QzTextView>(R.id.young_pw_forget).visibility = View.VISIBLE
        }
        // Focus goes to the digit input so that typing can start at once.
        findViewById<SplitEditText>(R.id.young_pw_edit).requestFocus()
    }

    override fun initEvent() {

        findViewById<Topbar>(R.id.young_pw_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                super.onReturn()
                finish()
            }
        })
        findViewById<QzTextView>(R.id.young_pw_forget).setOnClickListener {
        }
        findViewById<SplitEditText>(R.id.young_pw_edit).setOnTextInputListener(object :
            SplitEditText.OnTextInputListener {
            override fun onTextInputChanged(text: String, length: Int) {
            }

            // Runs only when the split input reports a complete entry, so partial input never
            // changes any stored values.
            override fun onTextInputCompleted(text: String) {
                editInputCompleted(text)
            }
        })
    }

    override fun initData() {
    }

    private fun editInputCompleted(text: String) {
        if (model) {
            // A missing password reads as "", so a non-empty entry will not match it.
            val youngPw = StorageUtil.getParam(mContext, "youngPw", "").toString()
            // On a mismatch, only a "wrong password" toast is shown. The flag, the password and
            // this screen all stay as they were, and no event is posted.
            if (youngPw != text) {
                TipsUtil.showToast(mContext, "密码错误")
                return
            }
            // The stored password is cleared and the flag is set to false before the event is
            // posted, so listeners that read storage already see youth mode off.
            StorageUtil.setParam(mContext, "youngPw", "")
            StorageUtil.setParam(mContext, "youngModel", false)
            ScreenUtil.hideSoftKeyboard(activity, findViewById<QzTextView>(R.id.young_pw_forget))
            EventBus.getDefault().post(YoungModelEvent(false))
        } else {
            // Whatever was entered becomes the password with no second confirmation step, and the
            // flag is then set to true.
            StorageUtil.setParam(mContext, "youngPw", text)
            StorageUtil.setParam(mContext, "youngModel", true)
            // Any view from this window works for hiding the keyboard, and the forget-password
            // line is used here.
            ScreenUtil.hideSoftKeyboard(activity, findViewById<QzTextView>(R.id.young_pw_forget))
            EventBus.getDefault().post(YoungModelEvent(true))
        }


    }

    private fun setForgetTxt() {
        val builder = SpannableStringBuilder()
        builder.append(getString(R.string.young_forget))
        // Characters 4 to 8 of young_forget form the link, so that string must be at least 8
        // characters long, or setSpan throws.
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    startActivity(
                        Intent(
                            mContext,
                            HelpActivity::class.java
                        ).putExtra("from", "young")
                    )
                }
            }, 4, 8, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The text is set before and after the colour span is added, and the second set also
        // carries the colour span.
        findViewById<QzTextView>(R.id.young_pw_forget).text = builder
        builder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)),
            4,
            8,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // LinkMovementMethod is what sends taps on the text to the ClickableSpan.
        findViewById<QzTextView>(R.id.young_pw_forget).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<QzTextView>(R.id.young_pw_forget).text = builder
    }

}
