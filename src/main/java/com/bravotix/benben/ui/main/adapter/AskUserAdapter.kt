/*
 * Shows a list of questions and lets the user pick up to three of them by tapping rows. Picked
 * rows get darker text, another background and a badge with their number. The picks are kept as
 * adapter positions in seledtPostion. Each tap adds or removes a position, then redraws the whole
 * list so every badge is worked out again.
 */
package com.bravotix.benben.ui.main.adapter

import android.view.View
import androidx.core.content.ContextCompat
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.QuestionEntry
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.qz.QzTextView

class AskUserAdapter(data: List<QuestionEntry>?) : BaseQuickAdapter<QuestionEntry, BaseViewHolder>(R.layout.ap_ask_user, data) {

    /**
     * Holds the adapter positions of picked rows in the order they were tapped. It never holds
     * more than three, because the click handler turns away a fourth. It stores positions rather
     * than items, so a pick follows whatever item sits at that position.
     */
    val seledtPostion = ArrayList<Int>()

    override fun convert(helper: BaseViewHolder, item: QuestionEntry) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_ask_user_txt).text = item.question
        if (seledtPostion.contains(helper.adapterPosition)) {
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_user_txt).setTextColor(ContextCompat.getColor(mContext, R.color.tv_333))
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_user_txt).background = ContextCompat.getDrawable(mContext, R.drawable.colore5e2_rectangel_r10)
            // Rank of this item among the selected positions
            var rank = 1
            // Counts the picked positions below this row. Badges therefore follow list order, not
            // tap order. For example, with picks [5, 2, 8], row 2 shows 1, row 5 shows 2 and row 8
            // shows 3.
            for ((index, value) in seledtPostion.withIndex()) {
                if (helper.adapterPosition > value) rank++
            }
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_seltxt).text = rank.toString()
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_seltxt).visibility = View.VISIBLE
        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_user_txt).setTextColor(ContextCompat.getColor(mContext, R.color.tv_999))
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_user_txt).background = ContextCompat.getDrawable(mContext, R.drawable.color_f6_rectangel_r10)
            helper.itemView.findViewById<QzTextView>(R.id.ap_ask_seltxt).visibility = View.GONE
        }
        // The listener is set again on every bind. It reads helper.adapterPosition when the click
        // happens, not when the row was bound.
        helper.itemView.setOnClickListener {
            if (seledtPostion.contains(helper.adapterPosition)) {
                seledtPostion.remove(helper.adapterPosition)
            } else {
                // A fourth pick shows a toast and returns early, so the selection and the list
                // stay unchanged.
                if (seledtPostion.size >= 3) {
                    TipsUtil.showToast(mContext, "最多选3个问题哦")
                    return@setOnClickListener
                } else {
                    seledtPostion.add(helper.adapterPosition)
                }
            }
            // The whole list is redrawn because removing one pick can change the badge number on
            // every other picked row.
            notifyDataSetChanged()
        }
    }


}
