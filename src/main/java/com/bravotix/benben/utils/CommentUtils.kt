/*
 * Finds the top activity's class name, first from getRunningTasks and, when that yields nothing,
 * from the first app task's info.
 */
package com.bravotix.benben.utils

import android.app.ActivityManager
import android.content.Context

object CommentUtils {

    /**
     * 当前前台Activity的完整类名(如 com.bravotix.benben.ui.chat.ChatActivity), 取不到时为空串
     */
    @JvmStatic
    fun getRunningActivityName(context: Context): String {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        @Suppress("DEPRECATION")
        val top = am.getRunningTasks(1)?.firstOrNull()?.topActivity
            ?: am.appTasks?.firstOrNull()?.taskInfo?.topActivity
        return top?.className ?: ""
    }
}
