/*
 * Renders hobby strings as "#"-prefixed tags that toggle on tap. Selection is held in selData by
 * string value, so equal strings share one state. Backgrounds come from four parallel drawable
 * lists, chosen per row position or by a fixed index. A tap flips membership, redraws that row and
 * then tells onSelectListener.
 */
package com.bravotix.benben.ui.setting.adapter

import android.content.Context
import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.widget.qz.QzTextView

class HobbyAdapter(mcontext: Context, data: MutableList<String>?) : BaseQuickAdapter<String, BaseViewHolder>(R.layout.ap_hobby, data) {
    var onSelectListener: ((View, Int) -> Unit)? = null
    /**
     * -1 gives each row the colour for its own position; any other value gives every row one
     * colour, for example index 5 picks 5 % 4 = 1, the label2 drawables.
     */
    var index = -1
    /**
     * Public so callers can preset selections before the list is shown.
     */
    var selData = ArrayList<String>()
    private val unselBg = ArrayList<Int>()
    private val selBg = ArrayList<Int>()
    var context=mcontext
    init {
        unselBg.add(R.drawable.label1_unselect_bg)
        unselBg.add(R.drawable.label2_unselect_bg)
        unselBg.add(R.drawable.label3_unselect_bg)
        unselBg.add(R.drawable.label4_unselect_bg)

        selBg.add(R.drawable.label1_select_bg)
        selBg.add(R.drawable.label2_select_bg)
        selBg.add(R.drawable.label3_select_bg)
        selBg.add(R.drawable.label4_select_bg)
    }

    override fun convert(helper: BaseViewHolder, item: String) {

        //根据是否选中，改变颜色
        helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).text = "#" + item
        // Matched with String equality, not by position.
        if (selData.contains(item)) {

            helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).setTextColor(ContextCompat.getColor(context ,R.color.tv_333))
            if (index == -1) {
                // Colours cycle by position, for example row 6 gets 6 % 4 = 2, label3_select_bg.
                helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).background =
                    ContextCompat.getDrawable(mContext, selBg[helper.adapterPosition % selBg.size])
            } else {
                helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).background =
                    ContextCompat.getDrawable(mContext, selBg[index % selBg.size])
            }
        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).setTextColor(ContextCompat.getColor(context ,R.color.tv_666))
            if (index == -1) {
                helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).background =
                    ContextCompat.getDrawable(mContext, unselBg[helper.adapterPosition % selBg.size])
            } else {
                helper.itemView.findViewById<QzTextView>(R.id.ap_hobby_txt).background =
                    ContextCompat.getDrawable(mContext, unselBg[index % selBg.size])
            }
        }

        helper.itemView.setOnClickListener {
            if (selData.contains(item)) {
                selData.remove(item)
            } else {
                selData.add(item)

            }
            // Re-runs convert for this row only, so its colour and background follow the new
            // state.
            notifyItemChanged(helper.adapterPosition)
            // Called after selData changes, so the listener already sees the toggled state.
            onSelectListener?.invoke(it, helper.adapterPosition)


        }

    }
}
