/*
 * Binds each blocked user row: it loads the face image through Glide from API.PIC_PREFIX plus the
 * face path, sets the nick, and registers the cancel button as a child click so the list's owner
 * handles unblocking.
 */
package com.bravotix.benben.ui.setting.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.entry.UserEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView

class BlackListAdapter(data: List<UserEntry>?) : BaseQuickAdapter<UserEntry, BaseViewHolder>(R.layout.ap_blackl, data) {

    override fun convert(helper: BaseViewHolder, item: UserEntry) {
        // Registering the child view routes its taps to the adapter's item-child click listener
        // instead of a row click.
        helper.addOnClickListener(R.id.ap_blackl_cancle)
        Glide.with(mContext).load(API.PIC_PREFIX + item.face).into(helper.itemView.findViewById<CircleImageView>(R.id.ap_blackl_face))
        helper.itemView.findViewById<QzTextView>(R.id.ap_blackl_nick).setText(item.nick)
    }
}
