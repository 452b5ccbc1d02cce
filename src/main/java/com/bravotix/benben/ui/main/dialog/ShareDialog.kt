/*
 * Shows dlg_share as a panel along the bottom of the screen. Its window settings are applied in
 * onCreate() after super.onCreate().
 */
package com.bravotix.benben.ui.main.dialog

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

/**
 * 分享对话框：微信、朋友圈、QQ、新浪，点击由 setOnBaseDialogItemClickListener 处理
 */
class ShareDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_share, listenedItems) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setGravity(Gravity.BOTTOM)
        window!!.setWindowAnimations(R.style.bottom_menu_animation)
        // Full width with content height, so the panel spans the screen but stays only as tall as
        // its buttons.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
        // Touching outside the panel dismisses it.
        setCanceledOnTouchOutside(true)
    }
}
