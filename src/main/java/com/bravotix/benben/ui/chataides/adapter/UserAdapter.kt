/*
 * Binds UserEntry items into the same ap_people row layout as PeopleAdapter, setting only the
 * nickname and the round avatar.
 */
package com.bravotix.benben.ui.chataides.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView

class UserAdapter(data: List<UserEntry>?)
    : BaseQuickAdapter<UserEntry, BaseViewHolder>(R.layout.ap_people, data) {
    override fun convert(helper: BaseViewHolder, item: UserEntry) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_people_nick).text = item.nick
        // The avatar URL is API.PIC_PREFIX joined to the entry's face value. The new-message dot
        // is never touched here, so it keeps whatever visibility the layout gives it.
        Glide.with(mContext)
            .load(API.PIC_PREFIX + item.face)
            .into(helper.itemView.findViewById<CircleImageView>(R.id.ap_people_head))
    }
}
