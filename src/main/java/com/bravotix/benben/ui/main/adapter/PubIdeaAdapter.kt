package com.bravotix.benben.ui.main.adapter

import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.ThinkTypeEntry
import com.bravotix.benben.widget.MarkView
import com.bravotix.benben.widget.qz.QzTextView

/**
 * description: PubIdeaAdapter  发布想法Adapter
 */
class PubIdeaAdapter(data: List<ThinkTypeEntry>?) : BaseQuickAdapter<ThinkTypeEntry, BaseViewHolder>(R.layout.ap_pub_idea, data) {

    /**
     * Called with the adapter position the item was bound at, once the last character of its
     * title has been revealed.
     */
    var setNextDataListener: ((position: Int) -> Unit)? = null
    /**
     * Index into data, not counting headers (the check below subtracts headerLayoutCount). -1
     * means nothing is highlighted.
     */
    var selectPosition = -1

    /**
     * Positions whose title has already been animated. Later binds of the same position set the
     * title at once.
     */
    var animPsList = ArrayList<Int>()

    override fun convert(helper: BaseViewHolder, item: ThinkTypeEntry) {
        // A new tag on each bind, so runnables left from an earlier bind of this view no longer
        // write its text.
        val bind = Any()
        helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).tag = bind
        if (animPsList.contains(helper.adapterPosition)) {
            helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).text = item.title
        } else {
            val position = helper.adapterPosition
            animPsList.add(helper.adapterPosition)
            val stb = StringBuffer()
            // Reveal the title one character every 200 ms
            var delay = 0
            for (i in 0 until item.title.length) {
                val time = delay
                var runnable = Runnable {
                    // time / 200 recovers the character index: a runnable posted at 600 ms appends
                    // title[3].
                    stb.append(item.title[time / 200])
                    if (helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).tag === bind) {
                        helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).text = stb.toString()
                    }
                    // Only the final character's runnable fires the listener, with the position
                    // this item was bound at. An empty title posts nothing, so the listener is
                    // never called for it.
                    if (i == item.title.length - 1) {
                        setNextDataListener?.invoke(position)
                    }
                }
                helper.itemView.findViewById<QzTextView>(R.id.ap_pub_idea_txt).postDelayed(runnable, delay.toLong())
                delay += 200
            }

        }

        Glide.with(mContext)
            .load(item.icon_black)
            .into(helper.itemView.findViewById<ImageView>(R.id.ap_pub_idea_img))

        if (helper.adapterPosition - headerLayoutCount == selectPosition) {
            helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg).setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_f9f9))
            helper.itemView.findViewById<MarkView>(R.id.ap_pub_idea_mark).startAnimator()
        } else {
            helper.itemView.findViewById<FrameLayout>(R.id.ap_pub_idea_bg).setBackgroundColor(ContextCompat.getColor(mContext, R.color.white))
            helper.itemView.findViewById<MarkView>(R.id.ap_pub_idea_mark).initAnimator()
        }

    }


}
