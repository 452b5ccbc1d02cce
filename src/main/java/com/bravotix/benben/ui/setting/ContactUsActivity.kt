/*
 * Shows contact text with four clickable phrases: a feedback entry, an e-mail address, a phone
 * number and an account name. setContent finds each phrase in the string resource, colours it, and
 * attaches a span whose click calls setClick with the phrase's index. setClick opens the help
 * screen for feedback and copies the e-mail or account to the clipboard. For the phone, it asks
 * for call permission, dialling if it is granted and copying the number if it is not.
 */
package com.bravotix.benben.ui.setting

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.base.BasePermissionDialog
import com.bravotix.benben.utils.RxPsermissionsUtils
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.bravotix.benben.widget.topbar.Topbar

class ContactUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_contact
    }

    override fun initData() {

    }

    override fun initView() {
setContent()
    }
    private fun setContent(){
        val content=mContext.getString(R.string.contact_txt)
        // The order of this list sets each phrase's index, which is the case number handled in
        // setClick.
        val hintList=arrayListOf("意见反馈","support@contact.example","000-0000-0000","sample_account")
        val builder= SpannableStringBuilder(content)
        hintList.forEachIndexed { index, s ->
            var start=content.indexOf(s)
            // the last entry is matched at its final occurrence in the text
            if(index==3) start=content.lastIndexOf(s)
            // indexOf gives -1 for a missing phrase, so the spans assume every phrase occurs in
            // the resource. For example, a 13-character phrase at position 40 is spanned from 40
            // to 53.
            val end=start+s.length
            builder.setSpan(object : ClickableSpan(){
                override fun onClick(widget: View) {
                    setClick(index)
                }
            }, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            findViewById<QzTextView>(R.id.contact_txt).text=builder
            builder.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext,R.color.mian_color)), start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod is what lets the ClickableSpan receive taps; without it the
            // coloured phrases would not respond.
            findViewById<QzTextView>(R.id.contact_txt).movementMethod=LinkMovementMethod.getInstance()
            findViewById<QzTextView>(R.id.contact_txt).text=builder
        }
    }
    private fun setClick(index:Int){
        when(index){
            0->startActivity(Intent(mContext,HelpActivity::class.java).putExtra("from","feedback"))
            1->{
                val cmb = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The copied text is the same address that appears in the content.
                cmb.primaryClip=ClipData.newPlainText("benben","support@contact.example")
                TipsUtil.showToast(mContext,"复制成功")
            }
            2->{
                // Captured by both the request block and the subscriber below.
                var answered=false
                // The block shows the permission dialog after 200 ms. It is skipped if the
                // activity is finishing or the result already came back.
                RxPsermissionsUtils.request(activity, arrayOf(Manifest.permission.CALL_PHONE)) {

                    findViewById<QzTextView>(R.id.contact_txt).postDelayed({
                        if(!activity.isFinishing) {
                            if (!answered) {
                                permissionDialog.show(BasePermissionDialog.MODEL_CALL)
                            }
                        }
                    },200)

                }.subscribe {
                    // Marking the answer lets a pending delayed block skip the dialog.
                    answered=true
                    if(it) {
                        val intent = Intent()
                        // ACTION_CALL places the call directly rather than opening the dialer,
                        // which is why CALL_PHONE has to be granted first.
                        intent.action = Intent.ACTION_CALL
                        val data = Uri.parse("tel:000-0000-0000")
                        intent.data = data
                        startActivity(intent)
                    }else{
                        // On denial the number is copied instead, so the user can still dial it by
                        // hand.
                        val cmb = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        cmb.primaryClip=ClipData.newPlainText("benben","000-0000-0000")
                        TipsUtil.showToast(mContext,"您没有授权拨打电话权限")
                    }
                    // The dialog is dismissed on both outcomes, and the delayed block no longer
                    // shows it.
                    permissionDialog.dismiss()
                }
            }

            3->{
                // Same copy path as case 1, using the account name.
                val cmb = mContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cmb.primaryClip=ClipData.newPlainText("benben","sample_account")
                TipsUtil.showToast(mContext,"复制成功")
            }
        }
    }

    override fun initEvent() {
// The return action runs the default handler first, then closes the screen.
findViewById<Topbar>(R.id.contact_bar).setTbListener(object : SimpBarListener(){
    override fun onReturn() {
        super.onReturn()
        finish()
    }
})
    }
}
