/*
 * Dialog built from dlg_login_emptyhead_hint, which BaseDialog wires to listenedItems. On creation
 * it centers its window and stretches it to the full display width.
 */
package com.bravotix.benben.ui.login.fragment

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

class EmptyHeadDialog(context: Context, listenedItems: IntArray) : BaseDialog(context,
    R.layout.dlg_login_emptyhead_hint, listenedItems) {

    /**
     * 对话框创建时居中显示并设置宽度为屏幕宽度
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window!!.setGravity(Gravity.CENTER)
        val params = window!!.attributes // 获取对话框当前的参数值
        // The context must be an Activity, or this cast throws.
        val display = (context as Activity).windowManager.defaultDisplay
        //设置宽度
        params.width = display.width
        window!!.attributes = params
    }
}
