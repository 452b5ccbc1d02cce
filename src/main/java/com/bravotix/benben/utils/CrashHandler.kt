/*
 * A single handler installed with init() keeps the previous default handler. On an uncaught
 * exception it logs the stack trace, writes it to filesDir/crash/crash_<timestamp>.log and then
 * passes the exception on.
 */
package com.bravotix.benben.utils

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 未捕获异常: 写入 crash/ 目录下的日志文件后交给系统默认处理
 */
class CrashHandler private constructor() : Thread.UncaughtExceptionHandler {
    private var context: Context? = null
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null

    fun init(context: Context) {
        this.context = context.applicationContext
        // Calling init again only updates the context, so the handler never stores itself as the
        // previous handler and calls itself.
        if (Thread.getDefaultUncaughtExceptionHandler() === this) return
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(this)
    }

    override fun uncaughtException(t: Thread, e: Throwable) {
        // Any failure while logging or writing is swallowed, so the previous handler still runs.
        try {
            val sw = StringWriter()
            e.printStackTrace(PrintWriter(sw))
            Log.e(TAG, sw.toString())
            val dir = File(context?.filesDir, "crash")
            dir.mkdirs()
            val name = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date())
            File(dir, "crash_$name.log").writeText(sw.toString())
        } catch (ignored: Exception) {
        }
        // If there was no previous handler, nothing further happens here.
        defaultHandler?.uncaughtException(t, e)
    }

    companion object {
        private const val TAG = "CrashHandler"
        private val sInstance by lazy { CrashHandler() }

        @JvmStatic
        fun getInstance(): CrashHandler = sInstance
    }
}
