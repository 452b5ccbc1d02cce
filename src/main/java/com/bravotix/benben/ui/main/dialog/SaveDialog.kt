/*
 * A full-width dialog at the bottom of the screen using the dlg_save layout. Its cancel view
 * dismisses it.
 */
package com.bravotix.benben.ui.main.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import com.bravotix.benben.widget.qz.QzTextView

class SaveDialog(

    context: Context,
    listenedItems :IntArray
) : BaseDialog(context, R.layout.dlg_save,listenedItems) {

    /**
     * Empty by default and not read anywhere in this class, so callers set it for their own use.
     */
    var savePath = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置窗口大小
        val display = (context as Activity).windowManager.defaultDisplay
        val lp = window!!.attributes
        lp.width = display.width
        window!!.setGravity(Gravity.BOTTOM)
        window!!.attributes = lp

        // Cancel closes the dialog directly.
        findViewById<QzTextView>(R.id.dlg_save_cancle).setOnClickListener {
            dismiss()
        }
    }
}
