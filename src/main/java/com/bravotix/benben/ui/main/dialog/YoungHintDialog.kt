/*
 * Shows a fixed, non-dismissable notice that the app's youth mode is blocking use, reusing
 * NormalDialog's layout. onCreate fills the views with the default text and turns off every way of
 * cancelling. Each show() then calls resetContent to pick the message from model: 0 gives the
 * daily-usage-time text, any other value the nighttime text.
 */
package com.bravotix.benben.ui.main.dialog

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.KeyEvent
import android.view.View

import com.bravotix.benben.R
import com.bravotix.benben.widget.qz.QzTextView

class YoungHintDialog : NormalDialog {
    /**
     * Chooses the message for the next show(): 0 for the usage-time text, any other value for the
     * nighttime text.
     */
    var model: Int = 0

    constructor(context: Context, listenedItems: IntArray) : super(context, listenedItems) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Swallow the first back key press so the dialog cannot be dismissed
        val onKey = DialogInterface.OnKeyListener { dialog, keyCode, event ->
            when (keyCode) {
                // Both the down and the up event of a single press have repeatCount 0, so both are
                // consumed here. Repeats from a held key fall through to false, but
                // setCancelable(false) below still stops them from cancelling.
                KeyEvent.KEYCODE_BACK -> if (event.repeatCount == 0) {
                    return@OnKeyListener true
                }
                else -> {
                }
            }
            false
        }
        // This is the default text. resetContent replaces it after every show().
        findViewById<QzTextView>(R.id.dlg_normal_content)!!.text = "青少年模式下，您今天的使用时长已超过40分钟，无法继续使用"
        findViewById<QzTextView>(R.id.dlg_normal_content)!!.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
        findViewById<QzTextView>(R.id.dlg_normal_sure)!!.text = "关闭青少年模式"
        // The cancel button is forced visible, so the user can pick either action.
        findViewById<QzTextView>(R.id.dlg_normal_cancle)!!.visibility = View.VISIBLE

        this.setOnKeyListener(onKey)
        this.setCancelable(false)
        this.setCanceledOnTouchOutside(false)
    }

    /**
     * On the first show, super.show() runs onCreate. resetContent must come after it so the
     * model-based text overrides the default set in onCreate.
     */
    override fun show() {
        super.show()
        resetContent()
    }

    private fun resetContent() {
        if (findViewById<QzTextView>(R.id.dlg_normal_content) != null) {
            if (model == 0) {
                findViewById<QzTextView>(R.id.dlg_normal_content)!!.text = "青少年模式下，您今天的使用时长已超过40分钟，无法继续使用"
            } else {
                findViewById<QzTextView>(R.id.dlg_normal_content)!!.text = "青少年模式下，每晚22时至次日6时期间无法使用"
            }
        }
    }
}
