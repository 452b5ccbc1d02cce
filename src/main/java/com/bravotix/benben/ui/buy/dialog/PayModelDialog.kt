/*
 * Bottom-aligned, full-width dialog for choosing between two payment options, with the amount
 * shown on the confirm label. payModel holds the choice: tapping dlg_pay_wx sets it to 1 and
 * tapping dlg_pay_zfb sets it to 0. changeSel then swaps the two check icons to match. amount
 * should be set before showing. onCreate writes it on creation, and show() rewrites the label once
 * the view exists, so a changed amount appears on later showings.
 */
package com.bravotix.benben.ui.buy.dialog

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView

import com.bravotix.benben.R
import com.bravotix.benben.widget.dialog.BaseDialog
import com.bravotix.benben.widget.qz.QzTextView

class PayModelDialog(context: Context, listenedItems: IntArray) :
    BaseDialog(context, R.layout.dlg_pay_model,listenedItems) {
    var payModel = 0
        set(value) {
            field = value
        }
    var amount = ""
        set(value) {
            field = value
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The context is cast to Activity to read the display width, so this dialog must be built
        // with an Activity context.
        val window = window!!
        //这里可以显示在任何你想要的位置，比如：Gravity.TOP    Gravity.LEFT
        window.setGravity(Gravity.BOTTOM)
        window.setWindowAnimations(R.style.bottom_menu_animation)
        val display = (context as Activity).windowManager.defaultDisplay
        val lp = window.attributes
        lp.width = display.width// 设置宽度
        window.attributes = lp
        setCanceledOnTouchOutside(true)
        // The icons follow payModel only after a tap. Until then they are whatever the layout
        // defines, even if payModel was set in code.
        findViewById<FrameLayout>(R.id.dlg_pay_wx).setOnClickListener { payModel = 1;changeSel() }
        findViewById<FrameLayout>(R.id.dlg_pay_zfb).setOnClickListener { payModel = 0;changeSel() }
        findViewById<QzTextView>(R.id.dlg_pay_sure).text = "支付￥${amount}"
    }
    override fun show() {
        if (findViewById<QzTextView>(R.id.dlg_pay_sure)!=null){

            findViewById<QzTextView>(R.id.dlg_pay_sure).text = "支付￥${amount}"
        }
        super.show()
    }
    private fun changeSel() {
        if (payModel==0){
            findViewById<ImageView>(R.id.dlg_pay_zfb_sel).setImageResource(R.mipmap.ic_singlesel_select)
            findViewById<ImageView>(R.id.dlg_pay_wx_sel).setImageResource(R.mipmap.ic_singlesel_unsel)
        }else{
            findViewById<ImageView>(R.id.dlg_pay_zfb_sel).setImageResource(R.mipmap.ic_singlesel_unsel)
            findViewById<ImageView>(R.id.dlg_pay_wx_sel).setImageResource(R.mipmap.ic_singlesel_select)

        }
    }
}
