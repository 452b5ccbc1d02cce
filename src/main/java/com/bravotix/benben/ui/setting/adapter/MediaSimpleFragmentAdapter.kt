/*
 * Builds each preview page in code: a full-size ImageView loading API.PIC_PREFIX plus thum, and,
 * for entries whose type is not pic, a centred play button. Taps go to the MediaSimpleListener
 * held in onBackPressed: tapping the image calls onActivityBackPressed(), and tapping the play
 * button calls onVideoPlay() with that page's entry.
 */
package com.bravotix.benben.ui.setting.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.bravotix.benben.R
import com.bravotix.benben.entry.MediaEntry
import com.bravotix.benben.model.API
import com.bumptech.glide.Glide

/**
 * 媒体大图预览的翻页：点图片退出，视频显示播放键，点击后回调 onVideoPlay
 */
class MediaSimpleFragmentAdapter(private val data: List<MediaEntry>, private val context: Context) : PagerAdapter() {
    /**
     * While this is null, taps on pages do nothing.
     */
    var onBackPressed: MediaSimpleListener? = null

    interface MediaSimpleListener {
        fun onActivityBackPressed()
        fun onVideoPlay(mediaEntry: MediaEntry)
    }

    override fun getCount() = data.size

    /**
     * instantiateItem() returns the page view itself as its key, so an identity check is enough.
     */
    override fun isViewFromObject(view: View, obj: Any) = view === obj

    // Pages are rebuilt after notifyDataSetChanged, so deleted media disappear.
    override fun getItemPosition(obj: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val entry = data[position]
        val page = FrameLayout(context)
        val img = ImageView(context)
        img.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(context).load(API.PIC_PREFIX + entry.thum).into(img)
        img.setOnClickListener { onBackPressed?.onActivityBackPressed() }
        page.addView(img, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        // Any type other than pic, including an empty one, gets the play button.
        if (entry.type != "pic") {
            val play = ImageView(context)
            play.setImageResource(R.drawable.h7_ic_play)
            play.setOnClickListener { onBackPressed?.onVideoPlay(entry) }
            page.addView(play, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        // The key is the FrameLayout returned by instantiateItem().
        container.removeView(obj as View)
    }
}
