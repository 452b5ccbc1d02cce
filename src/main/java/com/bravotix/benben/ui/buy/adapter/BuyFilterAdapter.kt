/*
 * Shows each entry's ad text, price and title in a list row and highlights one row: the one whose
 * adapter position equals selP. Tapping a row moves selP to that row and redraws the list, so the
 * old and new rows swap styles. It then passes the tapped view and the new position to
 * onItemClick, if that is set. selP starts at 0, so the first row shows as selected before any
 * tap.
 */
package com.bravotix.benben.ui.buy.adapter

import android.view.View
import android.widget.LinearLayout

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.BuyHeatEntry
import com.bravotix.benben.widget.qz.QzTextView

class BuyFilterAdapter(data: List<BuyHeatEntry>?) :
    BaseQuickAdapter<BuyHeatEntry, BaseViewHolder>(R.layout.ap_buy_filter, data) {

    var selP = 0
        set(value) {
            field = value
        }

    var onItemClick: ((view: View, pos: Int) -> Unit)? = null

    override fun convert(helper: BaseViewHolder, item: BuyHeatEntry) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_ad).text = item.ad
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_price).text = item.price.toString()
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_title).text = item.title
        // Both branches set the background and both price colours, because a recycled row keeps
        // the style of whatever it showed last.
        if (helper.adapterPosition==selP){
            helper.itemView.findViewById<LinearLayout>(R.id.ap_buy_fil_bg).background = ContextCompat.getDrawable(mContext,R.drawable.buy_sel)
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_price).setTextColor(ContextCompat.getColor(mContext,R.color.mian_color))
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_price_l).setTextColor(ContextCompat.getColor(mContext,R.color.mian_color))

        }else {
            helper.itemView.findViewById<LinearLayout>(R.id.ap_buy_fil_bg).background = ContextCompat.getDrawable(mContext,R.drawable.f1_rectangel_stroke_r10_2)
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_price).setTextColor(ContextCompat.getColor(mContext,R.color.tv_333))
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_fil_price_l).setTextColor(ContextCompat.getColor(mContext,R.color.tv_333))

        }
        helper.itemView.setOnClickListener {
            selP = helper.adapterPosition
            // Every row is rebound, since the row that was selected before must also lose its
            // highlight.
            notifyDataSetChanged()
            onItemClick?.invoke(it,selP)
        }
    }
}
