/*
 * Binds each MainInfoBean to a row with its nickname, message text, a message-count badge and a
 * round avatar loaded with Glide.
 */
package com.bravotix.benben.ui.main.adapter

import android.view.View
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.model.API
import com.bravotix.benben.widget.image.CircleImageView
import com.bravotix.benben.widget.qz.QzTextView

class IdeaMsgAdapter(data: List<MainInfoBean>?) : BaseQuickAdapter<MainInfoBean, BaseViewHolder>(R.layout.ap_idea_msg, data) {


    override fun convert(helper: BaseViewHolder, item: MainInfoBean) {
        helper.itemView.findViewById<QzTextView>(R.id.ap_idea_msg_nick).text = item.nick
        helper.itemView.findViewById<QzTextView>(R.id.ap_idea_msg_content).text = item.msg
        val num = item.msgNum
        // The badge shows only for counts above zero. Visibility is set in both branches because
        // recycled rows keep whatever state they were last given.
        if (num > 0) {
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_msg_hint).text = num.toString()
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_msg_hint).visibility = View.VISIBLE
        } else {
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_msg_hint).visibility = View.GONE
        }
        // The image address is API.PIC_PREFIX joined directly with item.face. Glide loads it into
        // the avatar view.
        Glide.with(mContext)
            .load(API.PIC_PREFIX + item.face).into(helper.itemView.findViewById<CircleImageView>(R.id.ap_idea_msg_face))
    }


}
