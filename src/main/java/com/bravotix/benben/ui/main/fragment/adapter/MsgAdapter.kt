package com.bravotix.benben.ui.main.fragment.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.R
import com.bravotix.benben.greendao.entry.MainInfoBean
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.DateUtils
import com.bravotix.benben.utils.ScreenUtil
import kotlinx.android.synthetic.main.ap_msg.view.*

class MsgAdapter(data: List<MainInfoBean>?) :
    BaseQuickAdapter<MainInfoBean, BaseViewHolder>(R.layout.ap_msg, data) {
    var delClickListener: ((data: MainInfoBean, pos: Int) -> Unit)? = null
    override fun convert(helper: BaseViewHolder, item: MainInfoBean) {
        helper.addOnClickListener(R.id.ap_msg_read)
        val time = item.newMsgTime
        if (time != 0L) {
            if (DateUtils.isToday(time.toString())) {
                //今天内最 时分
                helper.itemView.ap_msg_time.text = DateUtils.timeMinute(
                    time.toString()
                )
            } else if (DateUtils.IsYesterday(time)) {
                // 昨天
                helper.itemView.ap_msg_time.text = "昨天"
            } else if (DateUtils.isSameWeek(time.toString())) {
                // 周几
                helper.itemView.ap_msg_time.text = DateUtils.getWeek(time)
            } else {
                // 某月某日
                helper.itemView.ap_msg_time.text =
                    DateUtils.getMonth(time.toString())
            }
        } else {
            helper.itemView.ap_msg_time.text = ""
        }
        if (item.msgNum > 0) {
            helper.itemView.ap_msg_hint.visibility = View.VISIBLE
            helper.itemView.ap_msg_hint.text = item.msgNum.toString()
        } else {
            helper.itemView.ap_msg_hint.visibility = View.GONE
        }
        helper.itemView.ap_msg_nick.text = item.nick
        Glide.with(mContext).load(API.PIC_PREFIX + item.face).into(helper.itemView.ap_msg_head)
        helper.itemView.ap_msg_content.text = item.msg.toString()
        helper.itemView.ap_msg_del_gp.visibility = View.GONE
        helper.itemView.ap_msg_del_hint.visibility = View.GONE
        helper.itemView.ap_msg_gp.setOnLongClickListener {
            val del = helper.itemView.ap_msg_del_gp
            showDelAnim(mContext, del)
            true
        }
        helper.itemView.ap_msg_del.setOnClickListener {
            val del = helper.itemView.ap_msg_del_hint
            showDelAnim(mContext, del)
        }
        helper.itemView.ap_msg_del_cancel.setOnClickListener {
            val del = helper.itemView.ap_msg_del_gp
            val delHint = helper.itemView.ap_msg_del_hint
            hideDelAnim(mContext, del, delHint)
        }
        helper.itemView.ap_msg_del_sure.setOnClickListener {
            val del = helper.itemView.ap_msg_del_gp
            val delHint = helper.itemView.ap_msg_del_hint
            hideDelAnim(mContext, del, delHint)

            delClickListener?.invoke(item, helper.adapterPosition)

        }

    }
    //-----------动画------------------------

    private fun hideDelAnim(mContext: Context, del: ViewGroup, delHint: ViewGroup) {
        // slide out to the left, then hide both views
        var ofFloat = ObjectAnimator.ofFloat(
            del,
            "translationX",
            0f,
            -1f * (ScreenUtil.getDisplayWidthPixels(
                mContext
            ))
        )
        ofFloat.duration = 500
        ofFloat.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                del.visibility = View.GONE
                delHint.visibility = View.GONE
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {

            }
        }
        )
        ofFloat.start()
    }


    private fun showDelAnim(mContext: Context, del: ViewGroup) {
        // slide in from the left
        var ofFloat = ObjectAnimator.ofFloat(
            del,
            "translationX",
            -1f * (ScreenUtil.getDisplayWidthPixels(
                mContext
            )),
            0f
        )
        ofFloat.duration = 500
        ofFloat.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                del.visibility = View.VISIBLE
            }
        }
        )
        ofFloat.start()
    }
}
