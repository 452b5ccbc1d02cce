/*
 * Uses the dlg_add_head layout, centred on screen and stretched to the full display width.
 * listenedItems is passed on to BaseDialog unchanged.
 */
package com.bravotix.benben.ui.main.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

class AddHeadDialog(
    context: Context,
    listenedItems: IntArray
) : BaseDialog(context, R.layout.dlg_add_head, listenedItems) {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setGravity(Gravity.CENTER)
        // The context must be an Activity, because the cast here fails for any other Context.
        val display = (context as Activity).windowManager.defaultDisplay
        val lp = window!!.attributes
        lp.width = display.width
        // The width takes effect only once the changed attributes are written back to the window.
        window!!.attributes = lp
    }

}
