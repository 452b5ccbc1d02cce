/*
 * Shows each entry in a list row with a price, an optional struck-through original price, a title
 * and a subtitle. One row is marked as selected: the one whose adapter position equals selP.
 * Tapping a row sets selP to that position and rebinds all rows. No click callback is offered, so
 * the choice is kept only in selP. selP starts at 0, so the first row is highlighted until another
 * row is tapped.
 */
package com.bravotix.benben.ui.buy.adapter

import android.graphics.Paint
import android.view.View
import android.widget.RelativeLayout

import androidx.core.content.ContextCompat

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.BuyHeatEntry
import com.bravotix.benben.widget.qz.QzTextView

class BuyHeatAdapter(data: List<BuyHeatEntry>?) :
    BaseQuickAdapter<BuyHeatEntry, BaseViewHolder>(R.layout.ap_buy_heat, data) {

    var selP = 0
        set(value) {
            field = value
        }

    override fun convert(helper: BaseViewHolder, item: BuyHeatEntry) {
        // The price is joined to the currency sign by string concatenation, so a price of 12 shows
        // as "￥12".
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_price).text = "￥" + item.price
        // The strike-through is added to the paint's other flags. It runs on every bind, whether
        // or not the original price is shown.
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).paint.flags =
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).paint.flags or Paint.STRIKE_THRU_TEXT_FLAG
        // The original price is shown only when it is neither null nor empty. Both other cases set
        // GONE explicitly, so a recycled view that showed an earlier item's original price is
        // hidden again.
        if (item.orgprice != null) {
            if (item.orgprice.isNotEmpty()) {
                helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).visibility = View.VISIBLE
                helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).text = "￥" + item.orgprice
            } else {
                helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).visibility = View.GONE
            }
        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_orgprice).visibility = View.GONE
        }
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_title).text = item.title
        helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_subtitle).text = item.subtitle

        // Only the price colour and the background change with selection. The struck-through
        // original price keeps its layout colour in both states.
        if (selP == helper.adapterPosition) {
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_price).setTextColor(ContextCompat.getColor(mContext,R.color.mian_color))
            helper.itemView.findViewById<RelativeLayout>(R.id.ap_buy_heat_bg).background = ContextCompat.getDrawable(mContext,R.drawable.buy_sel)

        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_buy_heat_price).setTextColor(ContextCompat.getColor(mContext,R.color.tv_333))
            helper.itemView.findViewById<RelativeLayout>(R.id.ap_buy_heat_bg).background = ContextCompat.getDrawable(mContext,R.drawable.wihte_rectangel_r10)
        }
        helper.itemView.setOnClickListener {
            selP = helper.adapterPosition
            // Rebinding the whole list lets the old and new selected rows both pick up their new
            // styles.
            notifyDataSetChanged()
        }

    }
}
