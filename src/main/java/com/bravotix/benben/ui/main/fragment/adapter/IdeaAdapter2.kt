/*
 * Binds a multi-type list of ideas: types 110 and 113 each show an idea's icon, its text and a
 * wrapping row of user avatars; 111 is a footer with a photo button and a link to submit ideas;
 * 112 only inflates its layout. Each bind clears the avatar row and rebuilds it from
 * bean.userlist, so the row follows the list and the bean's more, hasMore and firstsum flags.
 * Avatar taps, the load-more tap and the footer photo tap go to the listener properties, which the
 * host sets. The collapse button trims the list here and asks for the row to be rebound.
 */
package com.bravotix.benben.ui.main.fragment.adapter

import android.content.Context
import android.content.Intent
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.bravotix.benben.QzApplication
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.entry.MultEntry
import com.bravotix.benben.entry.ThinkEntry
import com.bravotix.benben.entry.ThinkWrapsEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.ui.main.GatherIdeaActivity
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.RoundLayout
import com.bravotix.benben.widget.WrapLayout
import com.bravotix.benben.widget.qz.QzTextView

class IdeaAdapter2(cont: Context, data: List<MultEntry<ThinkWrapsEntry>>?) : BaseMultiItemQuickAdapter<MultEntry<ThinkWrapsEntry>, BaseViewHolder>(data) {
    var application: QzApplication = QzApplication.get()
    var mCont: Context
    /**
     * Sizes are converted once from dp to pixels. A 40dp square avatar sits in a 47dp tall cell,
     * so the 7dp top margin fills the difference exactly. rmargin and bmargin put 10dp to the
     * right of each cell and 7dp below it.
     */
    var imgWidth = 0
    var imgHeight = 0
    var vipWidth = 0
    var bmargin = 0
    var rmargin = 0
    var tmargin = 0
    /**
     * Arguments are the tapped view, the row's user list, the row position read at tap time, the
     * avatar index and the view type, so callers can tell 110 rows from 113 rows.
     */
    var itemClickListener: ((View, List<ThinkEntry>, Int, Int, Int) -> Unit)? = null
    var itemLoadMoreListener: ((View, ThinkWrapsEntry, List<ThinkEntry>, Int, Int) -> Unit)? = null
    var takePhotoClickListener: ((View) -> Unit)? = null


    init {
        mCont = cont
        imgWidth = ScreenUtil.dip2px(cont, 40)
        imgHeight = ScreenUtil.dip2px(cont, 47)
        vipWidth = ScreenUtil.dip2px(cont, 16)
        bmargin = ScreenUtil.dip2px(cont, 7)
        rmargin = ScreenUtil.dip2px(cont, 10)
        tmargin = ScreenUtil.dip2px(cont, 7)
        addItemType(110, R.layout.ap_idea)
        addItemType(111, R.layout.layout_msgft_foot)
        addItemType(112, R.layout.ap_idea_more_title) //更多
        addItemType(113, R.layout.ap_idea)

    }

    /**
     * Types 110 and 113 take the same branch; type 112 matches no branch, so its inflated layout
     * is shown unchanged.
     */
    override fun convert(helper: BaseViewHolder, data: MultEntry<ThinkWrapsEntry>) {

        val bean = data.bean

        if (helper.itemViewType == 110 || helper.itemViewType == 113) {
            // An icon held by the application and keyed by the idea's text takes priority over the
            // bean's own icon. With neither, the image view is set to GONE and takes no space.
            if (application.thinkBlackIcons.containsKey(bean.think)) {
                helper.itemView.findViewById<ImageView>(R.id.ap_idea_img).visibility = View.VISIBLE
                Glide.with(mContext).load(application.thinkBlackIcons.get(bean.think)).into(helper.itemView.findViewById<ImageView>(R.id.ap_idea_img))
            } else if (bean.icon != null && bean.icon.isNotEmpty()) {
                helper.itemView.findViewById<ImageView>(R.id.ap_idea_img).visibility = View.VISIBLE
                Glide.with(mContext).load(bean.icon).into(helper.itemView.findViewById<ImageView>(R.id.ap_idea_img))
            } else {
                helper.itemView.findViewById<ImageView>(R.id.ap_idea_img).visibility = View.GONE
            }
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_txt).setText(bean.think)
            // The collapse button shows only while the row's list is expanded.
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_unfold).visibility = if (bean.hasMore) View.VISIBLE else View.GONE
            // Rows are recycled, so avatar cells from an earlier bind must be removed before the
            // loop adds one cell per entry. An empty userlist leaves the row empty.
            helper.itemView.findViewById<WrapLayout>(R.id.ap_idea_wrap).removeAllViews()

            for ((index, gather) in bean.userlist.withIndex()) {

                // When more is set, the last entry becomes the load-more cell instead of a normal
                // avatar. Its user's face is still loaded, the more icon is added after it, and it
                // gets no new-post background, unread dot or item click.
                if (index == bean.userlist.size - 1 && bean.more) {
                    //最后一项显示更多按钮

                    //头像
                    var iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                    iwparams.topMargin = tmargin
                    var roundLayout = RoundLayout(mContext)
                    roundLayout.setRadios(ScreenUtil.dip2px(mContext, 18))
                    roundLayout.layoutParams = iwparams

                    //ImageView
                    iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                    val imageView = ImageView(mContext)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageView.layoutParams = iwparams
                    Glide.with(mContext).load(API.PIC_PREFIX + gather.userinfor.face).into(imageView)
                    roundLayout.addView(imageView)

                    //更多点击
                    iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                    var adMoreClickImageView = ImageView(mContext)
                    adMoreClickImageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    adMoreClickImageView.layoutParams = iwparams
                    adMoreClickImageView.setImageResource(R.mipmap.ic_idea_more)
                    roundLayout.addView(adMoreClickImageView)

                    //总布局
                    iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgHeight)
                    iwparams.setMargins(0, 0, rmargin, bmargin)
                    val parent = FrameLayout(mContext)
                    parent.layoutParams = iwparams
                    parent.addView(roundLayout)
                    helper.itemView.findViewById<WrapLayout>(R.id.ap_idea_wrap).addView(parent)

                    // Clickability is turned off so repeat taps do not call the listener again
                    // before the row is rebound. hasMore is set so the next bind shows the
                    // collapse button.
                    adMoreClickImageView.setOnClickListener {
                        itemLoadMoreListener?.invoke(it, bean, bean.userlist, helper.adapterPosition, helper.itemViewType)
                        adMoreClickImageView.isClickable = false
                        bean.hasMore = true
                    }

                } else {
                    //头像
                    var iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                    iwparams.topMargin = tmargin
                    var roundLayout = RoundLayout(mContext)
                    roundLayout.setRadios(ScreenUtil.dip2px(mContext, 18))
                    roundLayout.layoutParams = iwparams

                    //ImageView
                    iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                    val imageView = ImageView(mContext)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    imageView.layoutParams = iwparams
                    Glide.with(mContext).load(API.PIC_PREFIX + gather.userinfor.face).into(imageView)
                    roundLayout.addView(imageView)

                    // newpub and read are nullable Booleans, so null counts as neither new nor
                    // unread.
                    if (gather.newpub != null && gather.newpub) {
                        iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgWidth)
                        var newPubPaddingView = FrameLayout(mContext)
                        newPubPaddingView.layoutParams = iwparams
                        newPubPaddingView.background = ContextCompat.getDrawable(mContext, R.drawable.idea_head_bg)
                        roundLayout.addView(newPubPaddingView)
                    }

                    //总布局
                    iwparams = ViewGroup.MarginLayoutParams(imgWidth, imgHeight)
                    iwparams.setMargins(0, 0, rmargin, bmargin)
                    val parent = FrameLayout(mContext)
                    parent.layoutParams = iwparams
                    parent.addView(roundLayout)
                    if (gather.read != null && !gather.read) {
                        var hasNewLayoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        hasNewLayoutParams.gravity = Gravity.RIGHT
                        // These margins are raw pixels, unlike the dp-derived sizes above.
                        hasNewLayoutParams.setMargins(0, 24, 4, 0)
                        val hasNewImageView = ImageView(mContext)
                        hasNewImageView.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.hint_idea))
                        hasNewImageView.layoutParams = hasNewLayoutParams
                        parent.addView(hasNewImageView)
                    }
                    helper.itemView.findViewById<WrapLayout>(R.id.ap_idea_wrap).addView(parent)

                    imageView.setOnClickListener {
                        // helper.adapterPosition is read when the tap happens, so it gives the
                        // row's current position rather than the one it had at bind time.
                        itemClickListener?.invoke(it, bean.userlist, helper.adapterPosition, index, helper.itemViewType)
                    }
                }
            }

            // Example: with firstsum 8 and 20 users, the list becomes the first 8 and more is set,
            // so the rebind draws 7 avatars plus a load-more cell. With 8 or fewer users, only the
            // button and hasMore change, and no rebind is requested.
            helper.itemView.findViewById<QzTextView>(R.id.ap_idea_unfold).setOnClickListener {
                helper.itemView.findViewById<QzTextView>(R.id.ap_idea_unfold).visibility = View.GONE
                bean.hasMore = false
                val firstSum = bean.firstsum
                //超过条数
                if (bean.userlist.size > firstSum) {
                    bean.userlist = bean.userlist.subList(0, firstSum)
                    bean.more = true
                    notifyItemChanged(helper.adapterPosition)
                }
            }

        } else if (helper.itemViewType == 111) {
            helper.itemView.findViewById<ImageView>(R.id.idea_foot_img).setOnClickListener {
                takePhotoClickListener?.invoke(it)
            }
            val view: QzTextView = helper.itemView.findViewById<QzTextView>(R.id.idea_foot_txt)
            // The clickable part is the four-character marker found by indexOf, so the marker must
            // stay in this literal with that length. If it is absent, point is -1 and setSpan gets
            // a negative start.
            val ss = SpannableStringBuilder("为了帮助更多的用户找到新朋友，平台现面向所有用户征集“想法”，字数控制在10个以内，欢迎大家踊跃提交， 也可以对现有的“想法”提出建议。 -去提交。")
            val point = "-去提交".let { ss.indexOf(it) }
            val endP = point + 4
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The cast needs the adapter to have been built with a BaseActivity context;
                    // otherwise the tap throws ClassCastException after the activity has already
                    // started.
                    mContext.startActivity(Intent(mContext, GatherIdeaActivity::class.java))
                    (mCont as BaseActivity).overridePendingTransition(R.anim.start_anim_enter, R.anim.start_anim_exit)
                }
            }, point, endP, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            view.setText(ss)
            // The text is set again after the colour span is added, so the view shows both the
            // colour and the click span.
            ss.setSpan(ForegroundColorSpan(ContextCompat.getColor(mContext, R.color.mian_color)), point, endP, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            // LinkMovementMethod sends touches on the text to the ClickableSpan; without it,
            // tapping the marker does nothing.
            view.movementMethod = LinkMovementMethod.getInstance()
            view.setText(ss)

        }
    }

}
