/*
 * Centred dialog for choosing a count from 1 to maxUseSize, using plus and minus buttons or
 * typing, with the remaining count shown below. useSize tracks the number in three ways: the
 * buttons re-read the field and then step and clamp; a text watcher copies typed digits into
 * useSize; and an input filter rejects edits that would leave the range. show() resets useSize to
 * 1 and writes it and maxUseSize into the views, so maxUseSize must be set before each show.
 * showKeyboard focuses the field and toggles the soft keyboard after a delay. dismiss hides the
 * keyboard before closing.
 */
package com.bravotix.benben.ui.buy.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView

import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import com.bravotix.benben.widget.qz.QzEdittext
import com.bravotix.benben.widget.qz.QzTextView

class UserHeatDialog(context: Context, listenedItems: IntArray?) :
    BaseDialog(context, R.layout.dlg_use_heat,listenedItems) {
    var useSize = 1
        set(value) {
            field = value
        }
    var maxUseSize = 1
        set(value) {
            field = value
        }
    var textWatcher: TextWatcher? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window = window!!
        //这里可以显示在任何你想要的位置，比如：Gravity.TOP    Gravity.LEFT
        window.setGravity(Gravity.CENTER)
        window.setWindowAnimations(R.style.bottom_menu_animation)
        val display = (context as Activity).windowManager.defaultDisplay
        val lp = window.attributes
        lp.width = display.width// 设置宽度
        window.attributes = lp

        // FLAG_ALT_FOCUSABLE_IM is cleared while the field has focus so the soft keyboard can
        // appear over the dialog. It is set again when focus leaves.
        findViewById<QzEdittext>(R.id.dlg_useheat_edit).setOnFocusChangeListener { v, hasFocus ->
            val window = getWindow()!!
            if (hasFocus) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM)
            }

        }
        findViewById<ImageView>(R.id.dlg_useheat_add).setOnClickListener {
            val content = getEidtContent()

            // The field is re-read first, so a typed value is the base for the step. Empty text
            // leaves useSize as it was. For example, with maxUseSize 3 and text "3", useSize
            // becomes 4 and is clamped back to 3.
            if (content.isNotEmpty()) useSize = content.toInt()
            useSize++
            if (useSize > maxUseSize) {
                useSize = maxUseSize
            }
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).setText(useSize.toString())
        }
        findViewById<ImageView>(R.id.dlg_useheat_sub).setOnClickListener {
            val content = getEidtContent()
            if (content.isNotEmpty()) useSize = content.toInt()
            useSize--
            if (useSize < 1) {
                useSize = 1
            }
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).setText(useSize.toString())

        }
        findViewById<QzTextView>(R.id.dlg_useheat_lastsize).text = "剩余次数：" + maxUseSize
        textWatcher = object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The value is read through getEidtContent rather than s. Clearing the field leaves
            // useSize at its last value instead of resetting it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val content = getEidtContent()
                if (content.isNotEmpty()) useSize = content.toInt()
            }

            override fun afterTextChanged(s: Editable?) {

            }
        }
        findViewById<QzEdittext>(R.id.dlg_useheat_edit).addTextChangedListener(textWatcher)
        // Reject input that would put the number outside 1..maxUseSize
        var filter = InputFilter { source, start, end, dest, dstart, dend ->
            try {
                // The number tested is the text as it would read after the edit, with the input
                // put in place of dest's dstart..dend. For example, with maxUseSize 20, "5" typed
                // after "2" makes 25 and is rejected by returning "". "0" makes 20, and returning
                // null keeps it. Text that is not a number falls through the catch and is kept.
                var num = (dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length)).toInt()
                if (num > maxUseSize || num < 1) {
                    return@InputFilter ""
                }
            } catch (e: Exception) {
            }
            return@InputFilter null
        }
        // Assigning a new array replaces any filters the field already had, including ones set in
        // the layout.
        findViewById<QzEdittext>(R.id.dlg_useheat_edit).filters = arrayOf(filter)

    }
    fun showKeyboard() {
    if (findViewById<QzEdittext>(R.id.dlg_useheat_edit)!=null){
        // The focus request and keyboard toggle run 300 ms later through postDelayed.
        // toggleSoftInput switches the keyboard, so it hides the keyboard if it is already open.
        findViewById<QzEdittext>(R.id.dlg_useheat_edit).postDelayed({
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).setFocusable(true)
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).setFocusableInTouchMode(true)
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).requestFocus()
            val inputManager: InputMethodManager =
                findViewById<QzEdittext>(R.id.dlg_useheat_edit).context.getSystemService(Context.INPUT_METHOD_SERVICE) as (InputMethodManager)
            inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)
        }, 300)
    }
    }

    /**
     * Returns the trimmed field text, or an empty string when the field cannot be found, such as
     * before the content view is set.
     */
    fun getEidtContent(): String {
        if (findViewById<QzEdittext>(R.id.dlg_useheat_edit) != null) {
            return findViewById<QzEdittext>(R.id.dlg_useheat_edit).text.toString().trim()
        }
        return ""
    }

    override fun show() {
        // super.show() runs first because the first show creates the views. setData can then find
        // the field and label. Writing "1" into the field also fires the text watcher, which sets
        // useSize from the text again.
        super.show()
        useSize = 1
        setData()
    }

    private fun setData() {
        if (findViewById<QzEdittext>(R.id.dlg_useheat_edit)!=null){
            findViewById<QzEdittext>(R.id.dlg_useheat_edit).setText(useSize.toString())

        }
        if (findViewById<QzTextView>(R.id.dlg_useheat_lastsize)!=null){
            findViewById<QzTextView>(R.id.dlg_useheat_lastsize).text = "剩余次数：" + maxUseSize

        }
    }
    override fun dismiss() {

// 隐藏键盘
        val currentFocus: View? = this.currentFocus
        // The keyboard is hidden only when the focused view is a TextView. Its window token is
        // then used to close the keyboard before the dialog goes away.
        if (currentFocus is TextView) {
            val inputMethodManager =
                context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(currentFocus.windowToken, 0)
        }

        super.dismiss()

    }

}
