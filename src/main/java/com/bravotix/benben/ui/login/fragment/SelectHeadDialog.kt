/*
 * Shows the head-selection layout as a dialog, passing the listened item ids on to BaseDialog. The
 * dialog is centred on the screen and stretched to the full display width.
 */
package com.bravotix.benben.ui.login.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Display
import android.view.Gravity
import android.view.WindowManager
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

class SelectHeadDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_sel_head, listenedItems) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val dialogWindow = getWindow()
        dialogWindow!!.setGravity(Gravity.CENTER)
        // The context must be an Activity, because its window manager supplies the display size;
        // any other context fails this cast.
        val windowManager = (context as Activity).windowManager
        val display: Display = windowManager.defaultDisplay //获取屏幕宽、高用

        val params: WindowManager.LayoutParams = dialogWindow.getAttributes() //获取对话框当前的参数值
        // Width is set in pixels to the screen width, while height keeps whatever value the
        // attributes already hold.
        params.width = (display.getWidth())
        dialogWindow.setAttributes(params)
    }
}
