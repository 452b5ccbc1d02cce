/*
 * A horizontal-by-default LinearLayout that appends media tiles inflated from layout_home_media.
 * setImages adds one tile per URL; each tap opens the image preview at that tile's index over the
 * shared list. setVideo adds a single tile that shows the cover image and the play icon, and
 * tapping it opens the video preview. Neither method removes earlier tiles, so repeated calls
 * append.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.bumptech.glide.Glide
import com.bravotix.benben.R
import com.bravotix.benben.utils.PrevUtils
import com.bravotix.benben.widget.image.RoundRectImageView
import com.bravotix.benben.widget.ninegridImage.ImageInfo

class ChatMediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {
    fun setImages(data: List<String>) {
        // Built once before the tiles so every tile passes the same list, with the URL as both
        // thumbnail and full image, and only its own index to PrevUtils.
        val imginfo = ArrayList<ImageInfo>()
        for (s in data) {
            val info = ImageInfo()
            info.bigImageUrl = s
            info.thumbnailUrl = s
            imginfo.add(info)
        }
        for ((index,path) in data.withIndex() ) {
                addView(getViewWithImg(path,index,imginfo))


        }
    }

    fun setVideo(videoPath : String,picPath : String) {
        val view= LayoutInflater.from(context).inflate(R.layout.layout_home_media, null, false)
        view.findViewById<ImageView>(R.id.ly_media_delete).visibility = View.GONE
        view.findViewById<ImageView>(R.id.ly_media_play).visibility = View.VISIBLE
        Glide.with(context).load(picPath).into(view.findViewById<RoundRectImageView>(R.id.ly_media_img))
        val playIcon = view.findViewById<ImageView>(R.id.ly_media_play)
     // Making the icon non-clickable lets taps on it fall through to the tile's own click
     // listener.
     playIcon.isClickable = false
        view.setOnClickListener { PrevUtils.onVideoItemClick(context, view,  videoPath,picPath)}
        // Returning false leaves the long press unconsumed.
        view.setOnLongClickListener { false }
        addView(view)
    }

    private fun getViewWithImg(path: String,index: Int,imginfo : ArrayList<ImageInfo>): View {
        // Inflating with a null parent drops the root's layout_ attributes, so addView applies the
        // LinearLayout's default parameters.
        val view= LayoutInflater.from(context).inflate(R.layout.layout_home_media, null, false)
        view.findViewById<ImageView>(R.id.ly_media_delete).visibility = View.GONE
        Glide.with(context).load(path).into(view.findViewById<RoundRectImageView>(R.id.ly_media_img))
        view.setOnClickListener { PrevUtils.onImageItemClick(context, view,  index,imginfo)}
        view.setOnLongClickListener { false  }
        return view
    }

}
