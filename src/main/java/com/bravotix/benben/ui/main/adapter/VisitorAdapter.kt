/*
 * Binds each VisitorEntry to a row with the visitor's round avatar, nickname and visit time.
 */
package com.bravotix.benben.ui.main.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.VisitorEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView

class VisitorAdapter(data: List<VisitorEntry>?) : BaseQuickAdapter<VisitorEntry, BaseViewHolder>(R.layout.ap_visitor, data) {


    override fun convert(helper: BaseViewHolder, item: VisitorEntry) {
        // The avatar address is API.PIC_PREFIX joined with the user's face path.
        Glide.with(mContext)
            .load(API.PIC_PREFIX + item.user.face).into( helper.itemView.findViewById<CircleImageView>(R.id.ap_visitor_face))
        helper.itemView.findViewById<QzTextView>(R.id.ap_visitor_nick).text =item.user.nick
        // The time string is shown exactly as received, with no formatting.
        helper.itemView.findViewById<QzTextView>(R.id.ap_visitor_time).text =item.time
    }


}
