package com.bravotix.benben.ui.main.fragment.adapter

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.model.API
import kotlinx.android.synthetic.main.ap_msg_head.view.*

class MsgHeadAdapter : BaseQuickAdapter<MainInfoBean, BaseViewHolder> {
    constructor(data: List<MainInfoBean>?) : super(R.layout.ap_msg_head, data)

    override fun convert(helper: BaseViewHolder, item: MainInfoBean) {
        Glide.with(mContext).load(API.PIC_PREFIX + item.face)
            .into(helper.itemView.ap_msg_head_face)
    }
}
