/*
 * Two helpers: rounding dp to pixels, and taking the bare file name from a path.
 */
package com.bravotix.benben.widget.seekbar

import android.content.Context
import java.io.File

/**
 * 视频裁剪用的小工具
 */
object Utils {
    /**
     * Adds 0.5 before truncating, so it rounds to nearest: 10 dp at density 2.75 gives 27.5 + 0.5
     * = 28 px.
     */
    @JvmStatic
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    /** 不带扩展名的文件名，如 /a/b/v.mp4 -> v */
    @JvmStatic
    fun getFileName(path: String?): String = File(path ?: "").nameWithoutExtension
}
