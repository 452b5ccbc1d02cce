/*
 * Binds chat contacts of type PeopleEntry into rows of the ap_people layout for a BaseQuickAdapter
 * list. For each row, convert fills in the nickname, loads the avatar through Glide, logs the
 * entry, and shows or hides a new-message dot from the entry's message count.
 */
package com.bravotix.benben.ui.chataides.adapter

import android.util.Log
import android.view.View
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.greendao.entry.PeopleEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView

class PeopleAdapter(data: List<PeopleEntry>?)
    : BaseQuickAdapter<PeopleEntry, BaseViewHolder>(R.layout.ap_people, data) {
    override fun convert(helper: BaseViewHolder, item: PeopleEntry) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_people_nick).text = item.nick
        Glide.with(mContext)
            .load(API.PIC_PREFIX + item.face)
            .into(helper.itemView.findViewById<CircleImageView>(R.id.ap_people_head))

        Log.i("peopleAp", item.nick + " " + item.newMsgTime + "  " + item.peopleid+"  --"+item.msgNum)
        // Both branches set the dot's visibility because rows are recycled. A row that once showed
        // the dot would keep it otherwise. For example, msgNum 3 shows the dot, while 0 or any
        // negative count hides it with GONE.
        if (item.msgNum > 0) {
            helper.itemView.findViewById<CircleImageView>(R.id.ap_people_newMsg).visibility =
                View.VISIBLE
        } else {
            helper.itemView.findViewById<CircleImageView>(R.id.ap_people_newMsg).visibility =
                View.GONE
        }
    }
}
