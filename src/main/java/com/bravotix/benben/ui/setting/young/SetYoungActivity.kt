/*
 * Screen for switching youth mode on or off; the mode is read from the stored "youngModel" flag.
 * When the mode is off, the user has to tick the rule-agreement line before the button opens
 * SetYoungPassWordActivity. When the mode is on, the titles change to "youth mode on" and "turn
 * off youth mode", the agreement line is hidden, and the button goes straight to the password
 * screen. setPermissionTxt turns part of the agreement text into a coloured link to
 * AgreementActivity.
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
import com.bravotix.benben.ui.setting.AgreementActivity
import com.bravotix.benben.utils.StorageUtil
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar

class SetYoungActivity : BaseActivity() {
    override fun getLayoutId(): Int = R.layout.activity_setyoung

    /**
     * Tracks whether the agreement line is ticked. It starts unticked each time the screen opens
     * and is only read while the mode is off.
     */
    private var isChecked: Boolean = false
    /**
     * Read once in initView, so a change to the stored flag while this screen is open is not
     * picked up.
     */
    private var model = false

    override fun initView() {
        model = StorageUtil.getParam(mContext, "youngModel", false) as Boolean
        if (model) {
            findViewById<QzTextView>(R.id.young_title).text = "青少年模式已开启"
            findViewById<QzTextView>(R.id.young_btn).text = "关闭青少年模式"
            findViewById<QzTextView>(R.id.young_private).visibility = View.GONE
        }
        setPermissionTxt()
    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.young_bar).setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                super.onReturn()
                finish()
            }
        })
        findViewById<QzTextView>(R.id.young_btn).setOnClickListener {
            // The tick is required only when turning the mode on. When model is true, this check
            // always passes whatever isChecked holds.
            if (!isChecked&&!model) {
                TipsUtil.showToast(mContext, "请阅读并同意《BenBen青少年个人信息保护规则》")
                return@setOnClickListener
            }

            startActivity(Intent(mContext, SetYoungPassWordActivity::class.java))
            // Finishing here keeps this screen out of the back stack, so going back from the
            // password screen does not return to it.
            finish()
        }
        findViewById<QzTextView>(R.id.young_private).setOnClickListener {
            // The icon is chosen for the state after the toggle. For example, if isChecked is
            // true, the "unread" icon is shown and isChecked then becomes false.
            if (isChecked) {
                findViewById<QzTextView>(R.id.young_private).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.mipmap.login_rule_unread2,
                    0,
                    0,
                    0
                )
            } else {
                findViewById<QzTextView>(R.id.young_private).setCompoundDrawablesRelativeWithIntrinsicBounds(
                    R.mipmap.login_rule_read2,
                    0,
                    0,
                    0
                )
            }
            isChecked = !isChecked
        }
    }

    override fun initData() {
    }

    private fun setPermissionTxt() {
        val builder = SpannableStringBuilder()
        builder.append(getString(R.string.young_rule))
        // Characters 2 to 21 of young_rule become the link, so that string must be at least 21
        // characters long, or setSpan throws.
        builder.setSpan(
            object : ClickableSpan() {
                override fun onClick(widget: View) {
                    mContext.startActivity(
                        Intent(mContext, AgreementActivity::class.java).putExtra(
                            "from", "young"
                        )
                    )
                }
            }, 2, 21, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // The text is set once here, and then set again below once the colour span has been added,
        // so the view ends up with both spans.
        findViewById<QzTextView>(R.id.young_private).text = builder
        builder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)),
            2,
            21,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Without LinkMovementMethod, taps on the TextView would not reach the ClickableSpan.
        findViewById<QzTextView>(R.id.young_private).movementMethod =
            LinkMovementMethod.getInstance()
        findViewById<QzTextView>(R.id.young_private).text = builder
    }
}
