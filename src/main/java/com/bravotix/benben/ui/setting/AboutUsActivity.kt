/*
 * Shows a static about screen from its layout; the top bar's return action runs the listener's
 * default return handling first and then closes the activity.
 */
package com.bravotix.benben.ui.setting

import com.bravotix.benben.widget.topbar.SimpBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.widget.topbar.Topbar

class AboutUsActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_aboutus
    }

    override fun initData() {

    }

    override fun initView() {

    }

    override fun initEvent() {
       findViewById<Topbar>(R.id.aboutus_bar).setTbListener(object : SimpBarListener(){
           override fun onReturn() {
               super.onReturn()
               finish()
           }
       })
    }
}
