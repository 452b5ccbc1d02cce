/*
 * Shows one of four text resources in a single screen, chosen by the "from" string extra when the
 * view is set up. Three of the values also retitle the top bar, and the bar's return action closes
 * the screen.
 */
package com.bravotix.benben.ui.setting

import android.text.TextUtils
import android.widget.TextView
import com.bravotix.benben.widget.topbar.SimpBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.widget.topbar.Topbar

class AgreementActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_argeement
    }

    override fun initData() {

    }

    override fun initView() {
        val from=intent.getStringExtra("from")
        // TextUtils.equals accepts a null extra, so a missing or unknown value leaves the layout's
        // own title and text unchanged.
        if(TextUtils.equals(from,"privacy")){
            //隐私政策
            findViewById<Topbar>(R.id.agree_bar).setTitle("隐私政策")
            findViewById<TextView>(R.id.agree_txt).setText(R.string.privacy)
        }else if(TextUtils.equals(from,"agreement")){
            findViewById<Topbar>(R.id.agree_bar).setTitle("用户协议")
            findViewById<TextView>(R.id.agree_txt).setText(R.string.agreement)
        }else if(TextUtils.equals(from,"vip")){
            findViewById<Topbar>(R.id.agree_bar).setTitle("收费服务协议")
            findViewById<TextView>(R.id.agree_txt).setText(R.string.buy_hint)
        }else if(TextUtils.equals(from,"young")){
            // The "young" case only swaps the text and keeps whatever title the layout defines.
            findViewById<TextView>(R.id.agree_txt).setText(R.string.young)
        }

    }

    override fun initEvent() {
        findViewById<Topbar>(R.id.agree_bar).setTbListener(object : SimpBarListener(){
            override fun onReturn() {
                // Unlike the other setting screens here, this return handler does not call the
                // default onReturn.
                activity.finish()
            }
        })
    }
}
