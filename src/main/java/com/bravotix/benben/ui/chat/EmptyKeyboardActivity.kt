/*
 * Hosts a SendEmojiKeyBoard on a screen of its own and returns the typed text to the caller. Emoji
 * taps, deletes and recent-emoji updates from ExpressionGridFragment are forwarded to the
 * keyboard's edit field. Sending non-empty text puts it in the "answ" extra and finishes with
 * RESULT_OK, and a tap on the surrounding frame finishes without setting a result.
 */
package com.bravotix.benben.ui.chat

import android.view.View
import android.widget.FrameLayout
import com.mabeijianxi.jianxiexpression.ExpressionGridFragment
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.keyboard.SendEmojiKeyBoard

class EmptyKeyboardActivity : BaseActivity(),
    ExpressionGridFragment.ExpressionClickListener,
    ExpressionGridFragment.ExpressionDeleteClickListener,
    ExpressionGridFragment.ExpressionaddRecentListener {

    override fun getLayoutId(): Int {
        return R.layout.activity_empty_keyboard
    }

    override fun initData() {
    }

    override fun initEvent() {
        findViewById<FrameLayout>(R.id.emp_keyboard_gp).setOnClickListener {
            this.finish()
        }

        findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).setOnSendclickListneer {
            // Null or empty text keeps the screen open and only shows a toast, so the caller never
            // receives an empty answer.
            if (!it.isNullOrEmpty()) {
                intent.putExtra("answ", it)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                TipsUtil.showToast(mContext, "输入为空")
            }
        }
    }


    override fun initView() {
    }

    override fun onPause() {
        super.onPause()
        // Resetting on pause puts the keyboard back in its default state whenever the screen
        // leaves the foreground.
        findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).reset()
    }

    override fun expressionClick(expression: String?) {
        findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).input(
            findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).edit,
            expression
        )
    }

    override fun expressionaddRecent(expression: String?) {
        findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).expressionaddRecent(expression)
    }

    override fun expressionDeleteClick(view: View?) {
        findViewById<SendEmojiKeyBoard>(R.id.emp_keyboard).delete(
            findViewById<SendEmojiKeyBoard>(
                R.id.emp_keyboard
            ).edit
        )
    }


    override fun finish() {
        super.finish()
        // Because this overrides finish, every exit here, including send and the outside tap,
        // plays the same closing animation.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }
}
