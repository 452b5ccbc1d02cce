/*
 * Renders each ThinkWrapsEntry as a row with an optional black thought icon, the thought text, and
 * a container that is cleared and rebuilt on every bind with one square avatar per user. When
 * item.more is true, the last avatar becomes a tile that calls itemLoadMoreListener. The unfold
 * button trims userlist back to firstsum and rebinds the row. The state that decides the layout
 * (userlist, more, hasMore) lives on the item itself, so it survives recycling and is read again
 * on each convert.
 */
package com.bravotix.benben.ui.main.fragment.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.entry.ThinkEntry
import com.bravotix.benben.entry.ThinkWrapsEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.RoundLayout
import com.bravotix.benben.widget.image.RoundRectImageView
import kotlinx.android.synthetic.main.ap_idea.view.*

class IdeaAdapter(context: Context, data: List<ThinkWrapsEntry>?) :
    BaseQuickAdapter<ThinkWrapsEntry, BaseViewHolder>(R.layout.ap_idea, data) {
    var application: QzApplication = QzApplication.get()
    // The sizes are in pixels, converted once in init from 40dp, 15dp and 10dp, and shared by
    // every avatar tile.
    var imgWidth = 0
    var bmargin = 0
    var rmargin = 0
    // This receives the clicked view, the item's full userlist and the clicked user's index within
    // that list.
    var itemClickListener: ((View, List<ThinkEntry>, Int) -> Unit)? = null
    // This receives the clicked view, the wrap item, its userlist and the holder's adapter
    // position at the time of the click.
    var itemLoadMoreListener: ((View, ThinkWrapsEntry, List<ThinkEntry>, Int) -> Unit)? = null
    init {
        imgWidth = ScreenUtil.dip2px(context, 40)
        bmargin = ScreenUtil.dip2px(context, 15)
        rmargin = ScreenUtil.dip2px(context, 10)
    }

    override fun convert(helper: BaseViewHolder, item: ThinkWrapsEntry) {
        if (application.thinkBlackIcons.containsKey(item.think)) {
            helper.itemView.ap_idea_img.visibility = View.VISIBLE
            Glide.with(mContext).load(application.thinkBlackIcons[item.think]).into(helper.itemView.ap_idea_img)
        }else{
            helper.itemView.ap_idea_img.visibility = View.GONE
        }
        helper.itemView.ap_idea_txt.text = item.think
        helper.itemView.ap_idea_unfold.visibility = View.GONE
        // Without clearing, a recycled holder would keep the previous item's avatars and add new
        // ones after them.
        helper.itemView.ap_idea_wrap.removeAllViews()
        for ((index, entry) in item.userlist.withIndex()) {
            // The last avatar doubles as a "load more" button when more users exist
            if (index == item.userlist.size - 1 && item.more) {
                val paramsl = ViewGroup.MarginLayoutParams(
                    imgWidth,
                    imgWidth
                )
                // Each tile is imgWidth square and has right and bottom margins, which space the
                // tiles as they flow in the wrap container.
                paramsl.rightMargin = rmargin
                paramsl.bottomMargin = bmargin
                val layoutl = RoundLayout(mContext)
                // The corner radius is 17dp, converted through ScreenUtil as with the other sizes.
                layoutl.setRadios(ScreenUtil.dip2px(mContext, 17))
                layoutl.layoutParams = paramsl

                val paramsImg = ViewGroup.MarginLayoutParams(
                    imgWidth,
                    imgWidth
                )
                val paramsBtn = ViewGroup.MarginLayoutParams(
                    imgWidth,
                    imgWidth
                )
                val imgl = ImageView(mContext)
                imgl.scaleType = ImageView.ScaleType.CENTER_CROP
                imgl.layoutParams = paramsImg
                Glide.with(mContext).load(API.PIC_PREFIX + entry.userinfor.face)
                    .into(imgl)
                layoutl.addView(imgl)
                val btnMore = ImageView(mContext)
                btnMore.scaleType = ImageView.ScaleType.CENTER_CROP
                btnMore.layoutParams = paramsBtn
                // The more icon is added after the avatar in the same container, on the same tile
                // as the last user's face.
                btnMore.setImageResource(R.mipmap.ic_idea_more)
                layoutl.addView(btnMore)
                btnMore.setOnClickListener {
                    itemLoadMoreListener?.invoke(it, item,item.userlist,helper.adapterPosition)
                    // After one click the tile stops taking clicks, and item.hasMore is set to
                    // record the expanded state.
                    btnMore.isClickable = false
                    item.hasMore = true
                }
                helper.itemView.ap_idea_wrap.addView(layoutl)
                continue
            }
            val hasMore = item.hasMore != null && item.hasMore
            val paramsl = ViewGroup.MarginLayoutParams(
                imgWidth,
                imgWidth
            )
            paramsl.rightMargin = rmargin
            paramsl.bottomMargin = bmargin
            val layoutl = FrameLayout(mContext)
            layoutl.layoutParams = paramsl
            val paramsImg = ViewGroup.MarginLayoutParams(
                imgWidth,
                imgWidth
            )
            val imgl = RoundRectImageView(mContext)
            imgl.setRadian(mContext, 17)
            imgl.scaleType = ImageView.ScaleType.CENTER_CROP
            imgl.layoutParams = paramsImg
            Glide.with(mContext).load(API.PIC_PREFIX + entry.userinfor.face).into(imgl)
            layoutl.addView(imgl)
            // The unread hint is added only when read is explicitly false. A null value shows no
            // hint.
            if (entry.read !=null&& !entry.read) {
                val paramReadHint = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                // The hint sits at the tile's bottom-right corner at its natural size.
                paramReadHint.gravity = Gravity.RIGHT or Gravity.BOTTOM
                val imgHind = ImageView(mContext)
                imgHind.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hint_idea))
                imgHind.layoutParams = paramReadHint
                layoutl.addView(imgHind)
            }
            helper.itemView.ap_idea_wrap.addView(layoutl)
            imgl.setOnClickListener {
                // index counts over the whole userlist, so the listener can look the user up in
                // the list it receives.
                itemClickListener?.invoke(it,item.userlist,index)
            }

        }
        helper.itemView.ap_idea_unfold.setOnClickListener {
            helper.itemView.ap_idea_unfold.visibility = View.GONE
            item.hasMore = false
            val firstSum = item.firstsum
            val users = item.userlist
            // For example, with 25 users and firstsum 10, userlist becomes the first 10. Because
            // more is set, the 10th tile is drawn as the load-more button on rebind. When there
            // are 10 or fewer users, nothing changes. subList returns a view backed by the
            // original list, not a copy.
            if (users.size > firstSum) {
                item.userlist = users.subList(0, firstSum)
                item.more = true
                // The rebind runs convert again, which rebuilds the wrap container from the
                // shortened list.
                notifyItemChanged(helper.adapterPosition)
            }
        }
    }
}
