/*
 * A dialog built from the dlg_dis_user layout, with the listened item ids passed to BaseDialog.
 * Its own code only centers the window, sets the bottom_menu_animation style and widens the window
 * to the full display width.
 */
package com.bravotix.benben.ui.setting.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

/**
 * 不给他看 不让他看
 * */
class DisUserDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_dis_user, listenedItems) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window!!.let {
            it.setGravity(Gravity.CENTER)
            it.setWindowAnimations(R.style.bottom_menu_animation)
            // The context must be an Activity, or this cast throws.
            val display = (context as Activity).windowManager.defaultDisplay
            val lp: WindowManager.LayoutParams = it.attributes
            lp.width = display.width
            it.attributes = lp
        }
    }

}
