/*
 * A single process-wide timestamp throttles all callers together.
 */
package com.bravotix.benben.utils

object ClickUtil {
    private const val MIN_DELAY_TIME = 1000
    private var lastClickTime = 0L

    /**
     * 距上次点击超过1秒返回true
     */
    @JvmStatic
    fun isNotFastClick(): Boolean {
        val now = System.currentTimeMillis()
        val ok = now - lastClickTime >= MIN_DELAY_TIME
        // Only accepted clicks move the window, so calls at 0, 500 and 1000 ms after a pass let
        // the first and third through.
        if (ok) lastClickTime = now
        return ok
    }
}
