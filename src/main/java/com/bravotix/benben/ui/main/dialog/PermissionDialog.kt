/*
 * Shows a privacy notice in a full-width dialog pinned to the bottom of the screen, which back
 * presses and outside taps do not close. The two bracketed titles in the text are made into
 * coloured links. Each one opens AgreementActivity with the extra "from" set to "agreement" or
 * "privacy".
 */
package com.bravotix.benben.ui.main.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.method.ScrollingMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bravotix.benben.R
import com.bravotix.benben.ui.setting.AgreementActivity
import com.bravotix.benben.widget.dialog.BaseDialog

class PermissionDialog(
    context: Activity,
    listenedItems: IntArray?
) : BaseDialog(context, R.layout.dialog_permission, listenedItems) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 设置窗口大小
        val display = (context as Activity).windowManager.defaultDisplay
        val lp = window!!.attributes
        lp.width = display.width
        window!!.setGravity(Gravity.BOTTOM)
        window!!.attributes = lp
        // Returns true for a back press with no repeat, which consumes it so it cannot close the
        // dialog.
        setOnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_BACK && event.repeatCount == 0 }
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val tvContent = findViewById<TextView>(R.id.content)
        // This scrolling method is replaced at the end of onCreate by LinkMovementMethod.
        tvContent.movementMethod = ScrollingMovementMethod.getInstance()
        val stringBuilder = SpannableStringBuilder()
        val str = "本个人信息保护指引将通过《服务协议》和《隐私政策》帮助你了解我们如何收集、处理个人信息\n\t1.我们可能会申请系统设备权限收集国际移动设备识别码，以及收集其他设备信息和网络设备硬件地址、日志信息，用识别设备进行信息推送和安全风控，并申请存储权限，用于下载及缓存相关文件\n\t2.我们可能会申请摄像头、麦克风、相册（存储）、定位等权限用于信息发布等。以上权限均不会默认或强制开启收集信息。\n\t3.我们可能使用您的设备标识符（Android ID）、浏览及筛选记录等用户个人信息用于个性化推荐。您可在设置-隐私模块内关闭个性化推荐设置。\n\t4.为确保本应用处于关闭或者后台运行状态下可以正常接收客户端推送的广播消息，本应用须使用（自启动）能力，将存在一定频率通过系统发送广播唤醒本应用自启动行为，是因实现功能及服务所必要的。你有权拒绝开启，拒绝权限不会影响App提供基本功能服务。\n\t如果你同意，请点击“同意”开始接受我们的服务"
        stringBuilder.append(str)
        // 《服务协议》
        var clickableSpan: ClickableSpan? = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, AgreementActivity::class.java).putExtra("from","agreement"))
            }
        }
        // The offsets are fixed character positions in str: 12 up to 18 (exclusive) covers the
        // first 《…》 title. Any edit to the text before that point moves the link off the title.
        stringBuilder.setSpan(clickableSpan, 12, 18, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvContent.text = stringBuilder
        stringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mian_color)),
            12,
            18,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // 《隐私政策》
        clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                context.startActivity(Intent(context, AgreementActivity::class.java).putExtra("from","privacy"))
            }
        }
        // Positions 19 up to 25 (exclusive) cover the second 《…》 title, right after the joining
        // character at 18.
        stringBuilder.setSpan(clickableSpan, 19, 25, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvContent.text = stringBuilder
        stringBuilder.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.mian_color)),
            19,
            25,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // Clicks on a ClickableSpan only reach its onClick under LinkMovementMethod, which also
        // keeps the text scrollable.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        // The text is set again after all four spans are added, so the view shows both links with
        // their colour.
        tvContent.text = stringBuilder
    }
}
