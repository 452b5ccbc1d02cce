/*
 * Adds a thin loading bar along the top of the web view and reports page progress, page start and
 * page finish to an optional listener. The chrome client drives the bar's fill and hides it at
 * 100. The page client shows the bar on page start and hides it on page finish. Setting
 * webChromeClient or webViewClient from outside replaces these clients, so both the bar and the
 * listener stop updating.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * 顶部带加载进度条的X5 WebView，加载进度和页面开始/结束通过 onWebViewListener 回调
 */
class ProgressWebview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {
    private val progressBar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal)
    private var listener: onWebViewListener? = null

    init {
        progressBar.max = 100
        // The bar spans the full width and is 3dp tall in px. Its max of 100 matches the 0..100
        // progress values passed to onProgressChanged.
        addView(progressBar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (3 * resources.displayMetrics.density).toInt()))
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                progressBar.progress = newProgress
                // A value of 100 or more hides the bar; anything lower shows it again.
                progressBar.visibility = if (newProgress >= 100) View.GONE else View.VISIBLE
                listener?.onProgressChange(view, newProgress)
            }
        }
        webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
                listener?.onPagestated()
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
                listener?.onPageFinish(view)
            }
        }
    }

    /**
     * Only one listener is kept. A later call replaces the earlier one, and every callback is
     * skipped while none is set.
     */
    fun setOnWebViewListener(l: onWebViewListener) {
        listener = l
    }

    interface onWebViewListener {
        fun onProgressChange(view: WebView?, newProgress: Int)
        fun onPageFinish(view: WebView?)
        fun onPagestated()
    }
}
