/*
 * A nickname-editing dialog that opens the soft keyboard on its text field when shown and hides it
 * before closing, with getEidtNick returning the trimmed entry. The show method schedules the
 * keyboard after the window appears. The focus listener lets the window take keyboard input only
 * while the field is focused. The dismiss method hides the keyboard while the focused view still
 * has a window token.
 */
package com.bravotix.benben.ui.setting.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import kotlinx.android.synthetic.main.dlg_modify_nick.*

/**
 * 修改昵称
 * */
class ModifyNcikDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_modify_nick, listenedItems) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window!!.let {
            it.setGravity(Gravity.CENTER)
            it.setWindowAnimations(R.style.bottom_menu_animation)
            val display = (context as Activity).windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams = it.attributes
            lp.width = display.width
            it.attributes = lp
        }

        // FLAG_ALT_FOCUSABLE_IM inverts whether the window may interact with the input method, so
        // it is cleared while the field has focus and set again when focus leaves.
        dlg_modify_nick_edit.onFocusChangeListener =
            View.OnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    window!!.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                } else {
                    window!!.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
                }
            }
    }

    fun showKeyboard() {
        if (dlg_modify_nick_edit != null) {
            // The 300 ms delay lets the dialog window appear before focus is requested.
            // toggleSoftInput flips the keyboard state, so it opens the keyboard only if it is
            // currently hidden.
            dlg_modify_nick_edit.postDelayed({
                dlg_modify_nick_edit.isFocusable = true
                dlg_modify_nick_edit.isFocusableInTouchMode = true
                dlg_modify_nick_edit.requestFocus()
                (dlg_modify_nick_edit.context.getSystemService(
                    Context.INPUT_METHOD_SERVICE
                ) as InputMethodManager).toggleSoftInput(
                    0,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
            }, 300)
        }
    }

    fun getEidtNick(): String {
        // Returns an empty string when the view is not available, for example before onCreate has
        // run.
        if (dlg_modify_nick_edit != null) {
            return dlg_modify_nick_edit.text.toString().trim()
        }
        return ""
    }

    override fun show() {
        super.show()
        showKeyboard()
    }

    override fun dismiss() {
        val v: View? = currentFocus
        // The keyboard is hidden only when the focused view is a TextView, and this happens before
        // super.dismiss while the view is still attached.
        if (v is TextView) {
            (getContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(v.getWindowToken(), 0)
        }
        super.dismiss()
    }

}
