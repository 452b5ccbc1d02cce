/*
 * List adapter for text options that shows a check icon on the right of each row. It tracks
 * selection either as one string (single mode, the default) or as a list of strings (multi mode).
 * convert draws the icon from the current selection state and installs a click listener that
 * changes that state and asks for a redraw, so the next convert shows the new icon. Items are
 * compared by string equality, so equal strings share one selection state.
 */
package com.bravotix.benben.ui.filter.fragment

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.widget.qz.QzTextView

class FSelectAdapter(data: MutableList<String>?) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.ap_fsel, data) {
    /**
     * Chooses which of selectItem or selectItems both convert and the click handler use; the other
     * one is ignored.
     */
    var singleModel: Boolean = true
    var selectItem: String = ""
    var selectItems = arrayListOf<String>()
    /**
     * Called only in single mode, and only when the tapped item differs from the current one.
     */
    var onSelClickListener: ((item: String) -> Unit)? = null
    override fun convert(helper: BaseViewHolder, item: String) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_fsel_text).text = item
        if (singleModel) {
            if (selectItem == item) {
                helper.itemView.findViewById<QzTextView>(R.id.ap_fsel_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_singlesel_select, 0)
            } else {
                helper.itemView.findViewById<QzTextView>(R.id.ap_fsel_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_singlesel_unsel, 0)
            }
        } else {
            if (selectItems.contains(item)) {
                helper.itemView.findViewById<QzTextView>(R.id.ap_fsel_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_mulsel_select, 0)
            } else {
                helper.itemView.findViewById<QzTextView>(R.id.ap_fsel_text).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.ic_mulsel_unsel, 0)
            }
        }

        // A new listener is set on every bind, so it always captures the item currently bound to
        // this row.
        helper.itemView.setOnClickListener {
            if (singleModel) {
                if (selectItem != item) {
                    selectItem = item
                    onSelClickListener?.invoke(selectItem)
                }
                // The whole list is redrawn so the previously selected row loses its icon as well.
                notifyDataSetChanged()
            } else {
                if (selectItems.contains(item)) {
                    selectItems.remove(item)
                } else {
                    selectItems.add(item)
                }
                // In multi mode only the tapped row changes, so only its position is redrawn.
                notifyItemChanged(helper.adapterPosition)
            }
        }
    }
}
