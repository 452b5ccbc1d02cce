/*
 * Shows a feedback web page in a Tencent X5 WebView that carries the login cookies held by the
 * app's OkGo client, and lets the user share a link to it through Umeng. initData copies the
 * cookies stored for API.HOST into the WebView and then loads API.GATHER_IDEA_URL. When each page
 * finishes loading, injected script reports the body height back through the resize bridge, which
 * resizes the WebView to fit. The top bar's text button opens the share dialog. WebView history
 * survives recreation, and onDestroy tears the WebView down.
 */
package com.bravotix.benben.ui.main

import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.RelativeLayout
import com.bravotix.benben.widget.topbar.TopBarListener
import com.lzy.okgo.OkGo
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.model.API
import com.bravotix.benben.ui.main.dialog.ShareDialog
import com.bravotix.benben.widget.ProgressWebview
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.umeng.socialize.ShareAction
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import kotlinx.android.synthetic.main.activity_gather_idea.*
import okhttp3.HttpUrl

class GatherIdeaActivity : BaseActivity() {
    /**
     * Assigned in initView(savedInstanceState) and shown from the top bar in initEvent, so it must
     * be set before the bar can be tapped.
     */
    lateinit var shareDlg: ShareDialog
    override fun initView(savedInstanceState: Bundle?) {
        super.initView(savedInstanceState)
        // Restores history only when the activity is being recreated; it reads what
        // onSaveInstanceState wrote through saveState.
        if (savedInstanceState != null) {
            gather_idea_webview.restoreState(savedInstanceState)
        }
        shareDlg = ShareDialog(mContext, intArrayOf(
                R.id.dlg_share_pyq,
                R.id.dlg_share_qq,
                R.id.dlg_share_wechat,
                R.id.dlg_share_cancel,
                R.id.dlg_share_sina
        ))
        // Each listed id except cancel maps to one platform key. The cancel id matches no branch,
        // and the dialog is cancelled after every click this listener receives.
        shareDlg.setOnBaseDialogItemClickListener { dialog, view ->
            when (view.id) {
                R.id.dlg_share_pyq -> {
                    shareImg("pyq")
                }
                R.id.dlg_share_qq -> {
                    shareImg("qq")
                }
                R.id.dlg_share_sina -> {
                    shareImg("sina")
                }
                R.id.dlg_share_wechat -> {
                    shareImg("wechat")
                }
            }
            dialog.cancel()
        }
    }

    /**
     * Builds one link share to API.SHARE_THINK with the app icon as the thumbnail, then chooses
     * the platform from the key, so "pyq" maps to WEIXIN_CIRCLE. A key with no branch sets no
     * platform and shares nothing.
     */
    private fun shareImg(type: String) {
        val action = ShareAction(activity)
        val image = UMImage(activity, R.mipmap.ic_benben)
        val umWeb = UMWeb(API.SHARE_THINK)
        umWeb.setTitle("BenBen想法征集")
        umWeb.setThumb(image)
        umWeb.setDescription("快来说出你的想法吧")
        action.withMedia(umWeb)
        when (type) {
            "wechat" -> {
                action.setPlatform(SHARE_MEDIA.WEIXIN)
                action.share()
            }
            "qq" -> {
                action.setPlatform(SHARE_MEDIA.QQ)
                action.share()
            }
            "pyq" -> {
                action.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                action.share()
            }
            "sina" -> {
                action.setPlatform(SHARE_MEDIA.SINA)
                action.share()
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        gather_idea_webview.saveState(outState)
    }

    override fun initView() {
        val settings = gather_idea_webview.getSettings()
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)
        settings.setAppCacheEnabled(true)
        // JavaScript must be on for the App.resize call that onPageFinish injects.
        settings.setJavaScriptEnabled(true)
        gather_idea_webview.requestFocusFromTouch()
        gather_idea_webview.setOnWebViewListener(object : ProgressWebview.onWebViewListener {
            override fun onProgressChange(view: WebView?, newProgress: Int) {

            }

            override fun onPageFinish(view: WebView?) {
                // Measures the body height in CSS pixels inside the page and passes it to resize
                // through the "App" bridge registered below.
                if (view != null) {
                    view.loadUrl("javascript:App.resize(document.body.getBoundingClientRect().height)")
                }
            }

            override fun onPagestated() {

            }
        })
        // Exposes this activity's @JavascriptInterface methods, which here is resize only, under
        // the name App. It has to be registered before a page loads for the injected script to
        // find App.
        gather_idea_webview.addJavascriptInterface(this, "App")
    }

    override fun initData() {
        setCookie(API.GATHER_IDEA_URL)
    }

    /**
     * 让webview携带体验者的cookie信息
     * @param url
     */
    private fun setCookie(url: String) {
        CookieSyncManager.createInstance(this)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        //cookie做成
        val cookieList = OkGo.getInstance().cookieJar.cookieStore.getCookie(HttpUrl.parse(API.HOST))
        // The WebView's existing cookies are cleared even when url is empty, so an empty url
        // leaves it with no cookies and no page.
        cookieManager.removeSessionCookie()
        cookieManager.removeAllCookie()
        if (!TextUtils.isEmpty(url)) {
            Log.e("cookie", "size: ${cookieList.size}")
            if (cookieList.size > 0) {
                for (cook in cookieList) {
                    // Removes the "path=/" and "benben/" text and the fixed expires attribute from
                    // each cookie's string form before setting it against url.
                    var cookieS = "${cook}"
                    cookieS = cookieS.replace("path=/".toRegex(), "")
                    cookieS = cookieS.replace("expires=Fri, 31 Dec 9999 23:59:59 GMT;", "")
                    cookieS = cookieS.replace("benben/".toRegex(), "")
                    cookieManager.setCookie(url, cookieS)
                }
            }
            // Persists the cookies before loadUrl, so the first request already carries them.
            if (Build.VERSION.SDK_INT < 21) {
                CookieSyncManager.getInstance().sync()
            } else {
                cookieManager.flush()
            }
            gather_idea_webview.loadUrl(url)
        }
    }

    override fun initEvent() {
        gather_idea_bar.setTbListener(object : TopBarListener {
            override fun onReturn() {
                finish()
            }

            override fun onTxtClick() {
                shareDlg.show()
            }
        })
    }

    override fun getLayoutId(): Int = R.layout.activity_gather_idea

    @JavascriptInterface
    fun resize(height: Float) {
        runOnUiThread {
            val gather_idea_webview = findViewById<ProgressWebview>(R.id.gather_idea_webview)
            val w = resources.displayMetrics.widthPixels
            val h = (height * resources.displayMetrics.density).toInt()
            gather_idea_webview.setLayoutParams(RelativeLayout.LayoutParams(w, h))
        }
    }

    override fun onDestroy() {//清除webview
        if (gather_idea_webview != null) {
            // Detaches the view first, then turns JavaScript off and loads about:blank so page
            // scripts stop. Its clients are cleared before destroy, and super.onDestroy runs last.
            val parent = gather_idea_webview.parent
            if (parent != null) {
                (parent as ViewGroup).removeView(gather_idea_webview)
            }
            gather_idea_webview.stopLoading()
            gather_idea_webview.settings.javaScriptEnabled = false
            gather_idea_webview.clearHistory()
            gather_idea_webview.loadUrl("about:blank")
            gather_idea_webview.stopLoading()
            gather_idea_webview.webChromeClient = null
            gather_idea_webview.webViewClient = null
            gather_idea_webview.removeAllViews()
            gather_idea_webview.destroy()
        }
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back walks the page history first and leaves the activity only when no earlier page
        // exists.
        if (gather_idea_webview.canGoBack()) {
            gather_idea_webview.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun finish() {
        super.finish()
        // Runs after super.finish so this exit animation replaces the default one; the top bar's
        // return also goes through here.
        overridePendingTransition(R.anim.finish_anim_enter, R.anim.finish_anim_exit)
    }

}
