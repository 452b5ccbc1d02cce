/*
 * Shows the VIP top-up layout with no data loading or view setup. Its only behavior is the top
 * bar's return action, which closes the screen.
 */
package com.bravotix.benben.ui.buy

import com.bravotix.benben.widget.topbar.SimpBarListener
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import kotlinx.android.synthetic.main.activity_topup_vip.*

class TopUpVipActivity : BaseActivity() {

    override fun getLayoutId(): Int = R.layout.activity_topup_vip

    override fun initData() {

    }

    override fun initView() {
    }

    override fun initEvent() {
        buy_bar.setTbListener(object : SimpBarListener() {
            override fun onReturn() {
                // Runs the listener's default return handling first, then finishes.
                super.onReturn()
                finish()
            }
        })
    }
}
