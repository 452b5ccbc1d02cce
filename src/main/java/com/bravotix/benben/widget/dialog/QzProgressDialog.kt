package com.bravotix.benben.widget.dialog

import android.app.ProgressDialog
import android.content.Context

/**
 * 加载中对话框（转圈）
 */
class QzProgressDialog(context: Context) : ProgressDialog(context)
