package com.bravotix.benben.ui.main.dialog

import android.content.Context
import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog

/**
 * 普通提示框：内容 dlg_normal_content，按钮 dlg_normal_sure / dlg_normal_cancle（默认隐藏）
 */
open class NormalDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_normal, listenedItems)
