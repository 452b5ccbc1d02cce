/*
 * Binds each Bitmap into ap_frame_img. setItemWidth() stores a width and rebinds every row so the
 * new width applies.
 */
package com.bravotix.benben.ui.video

import android.graphics.Bitmap
import android.widget.ImageView
import com.bravotix.benben.R
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder

/**
 * 视频裁剪的帧缩略图列表，每帧宽 itemWidth
 */
class FramesAdapter(data: List<Bitmap>?) : BaseQuickAdapter<Bitmap, BaseViewHolder>(R.layout.ap_video_frame, data) {
    private var itemWidth = 0

    fun setItemWidth(width: Int) {
        itemWidth = width
        notifyDataSetChanged()
    }

    override fun convert(helper: BaseViewHolder, item: Bitmap) {
        val img = helper.getView<ImageView>(R.id.ap_frame_img)
        // The initial width of 0 keeps the layout's own width; only a positive value overrides it.
        if (itemWidth > 0) img.layoutParams = img.layoutParams.apply { width = itemWidth }
        img.setImageBitmap(item)
    }
}
