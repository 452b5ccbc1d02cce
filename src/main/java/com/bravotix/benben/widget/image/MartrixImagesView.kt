/*
 * Builds a fixed grid of six square media cells sized from the screen width and fills it from a
 * list of media entries. Each constructor calls initView once, which computes every cell's size
 * and position and hands the building of each cell to addImg. The ids that initView records in
 * imgids and videoids are what setData later uses to find and reset the cells. setData first hides
 * every thumbnail, video badge and the overflow counter, then shows and loads one cell per entry,
 * so it can be called again on the same view.
 */
package com.bravotix.benben.widget.image

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bravotix.benben.R
import com.bravotix.benben.entry.MediaEntry
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView

class MartrixImagesView : FrameLayout {

    /**
     * Cap on visible cells; setData also uses it to work out the overflow count shown on the last
     * cell.
     */
    private val maxNumb = 6
    /**
     * Ids of the thumbnail views in cell order, filled by initView; setData hides each of them
     * before showing new data.
     */
    private val imgids = arrayListOf<Int>()
    private val videoids = arrayListOf<Int>()

    constructor(context: Context) : super(context) {

        initView()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    private fun initView() {
        var margin: Int = context.resources.getDimension(R.dimen.qb_px_15).toInt()//图片间间距
        // leftMargin and topMargix are running offsets from this view's top-left corner; each
        // branch places its cell at the current offsets and then advances one of them.
        var leftMargin: Int = margin
        var topMargix: Int = margin
        /**
         * 最多显示六张
         */
        var scrWith = ScreenUtil.getDisplayWidthPixels(context)
        (0 until maxNumb).forEach {
            var imgWidth: Int = 0
            when (it) {
                0 -> {
                    // The large cell spans two small cells plus the gap between them, so its right
                    // edge stops one gap before cell 1 and its bottom lines up with cell 2; with a
                    // 1080 px screen and a 15 px margin, small = (1080 - 60) / 3 = 340 and large =
                    // 340 / 1 * 2 + 15 = 695, because the division happens before the doubling.
                    imgWidth =
                        (scrWith - 4 * margin) / 3 * 2 + margin//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block1,
                        R.id.martrix_image1,
                        R.id.martrix_v1,
                        it
                    )
                    // Moves the x offset past the large cell, so cells 1 and 2 stack in the
                    // right-hand column (x = 15 + 695 + 15 = 725 in the example).
                    leftMargin += (imgWidth + margin)
                    imgids.add(R.id.martrix_image1)
                    videoids.add(R.id.martrix_v1)
                }
                1 -> {
                    imgWidth = (scrWith - 4 * margin) / 3//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block2,
                        R.id.martrix_image2,
                        R.id.martrix_v2,
                        it
                    )
                    // Cell 2 goes directly under cell 1 in the same column (y = 15 + 340 + 15 =
                    // 370).
                    topMargix += (imgWidth + margin)
                    imgids.add(R.id.martrix_image2)
                    videoids.add(R.id.martrix_v2)
                }
                2 -> {
                    imgWidth = (scrWith - 4 * margin) / 3//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block3,
                        R.id.martrix_image3,
                        R.id.martrix_v3,
                        it
                    )
                    // After cell 2 the y offset reaches the bottom row (370 + 355 = 725, one gap
                    // below the large cell's bottom at 710) and x goes back to the left margin, so
                    // cells 3 to 5 form a full row of three.
                    topMargix += (imgWidth + margin)
                    imgids.add(R.id.martrix_image3)
                    leftMargin = margin
                    videoids.add(R.id.martrix_v3)
                }
                3 -> {
                    imgWidth = (scrWith - 4 * margin) / 3//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block4,
                        R.id.martrix_image4,
                        R.id.martrix_v4,
                        it
                    )
                    // Cells 3 to 5 step right by one small cell plus a gap: x = 15, 370, 725,
                    // ending at 1065 and leaving a 15 px right margin.
                    leftMargin += (imgWidth + margin)
                    imgids.add(R.id.martrix_image4)
                    videoids.add(R.id.martrix_v4)
                }
                4 -> {
                    imgWidth = (scrWith - 4 * margin) / 3//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block5,
                        R.id.martrix_image5,
                        R.id.martrix_v5,
                        it
                    )
                    leftMargin += (imgWidth + margin)
                    imgids.add(R.id.martrix_image5)
                    videoids.add(R.id.martrix_v5)
                }
                5 -> {
                    imgWidth = (scrWith - 4 * margin) / 3//按照长宽相等的比例，根据屏幕宽度 换算出指定个数加间隙 后的单个imageview的宽度
                    addImg(
                        leftMargin,
                        topMargix,
                        imgWidth,
                        R.id.martrix_block6,
                        R.id.martrix_image6,
                        R.id.martrix_v6,
                        it
                    )
                    // Cell 5 is the last one, so neither offset is advanced.
                    imgids.add(R.id.martrix_image6)
                    videoids.add(R.id.martrix_v6)
                }
            }

        }
    }

    /**
     * Builds one cell as a square FrameLayout of the given width at the given offsets and adds it
     * to this view. A FrameLayout draws its children in the order they are added, so the centered
     * placeholder icon sits below the full-cell thumbnail, the bottom-right video badge sits above
     * it, and for index 5 only the centered overflow counter is on top. Every child except the
     * placeholder starts GONE, so an empty cell shows just the placeholder.
     */
    private fun addImg(
        leftMargin: Int,
        topMargix: Int,
        width: Int,
        blockid: Int,
        imgid: Int,
        videoid: Int,
        index: Int
    ) {
        var lp = LayoutParams(width, width)
        lp.setMargins(leftMargin, topMargix, 0, 0)
        var layout = FrameLayout(context)
        layout.layoutParams = lp
        layout.background = ContextCompat.getDrawable(context, R.drawable.f1_rectangel_r10)
        layout.id = blockid
        var imgWidth = context.resources.getDimension(R.dimen.qb_px_24).toInt()
        var imgLp = LayoutParams(imgWidth, imgWidth)
        imgLp.gravity = Gravity.CENTER
        var img = ImageView(context)
        img.setImageResource(R.mipmap.ic_setinfo_add)
        img.layoutParams = imgLp
        layout.addView(img)

        var imagep = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        var iv = RoundRectImageView(context)
        iv.id = imgid
        iv.layoutParams = imagep
        iv.scaleType = ImageView.ScaleType.CENTER_CROP
        layout.addView(iv)
        iv.visibility = View.GONE

        var videoparams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        var videopview = ImageView(context)
        videoparams.gravity = Gravity.BOTTOM or Gravity.RIGHT
        videoparams.setMargins(
            0,
            0,
            ScreenUtil.dip2px(context, 5),
            ScreenUtil.dip2px(context, 5)
        )
        videopview.id = videoid
        videopview.layoutParams = videoparams
        videopview.setImageResource(R.mipmap.ic_setinfo_video)
        layout.addView(videopview)
        videopview.visibility = View.GONE
        // Only the last cell gets the counter, so the martrix_tv id that setData looks up is
        // created exactly once.
        if (index == 5) {
            var countView = QzTextView(context)
            var countViewParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
            countViewParams.gravity = Gravity.CENTER

            countView.setTextColor(ContextCompat.getColor(context, R.color.white))
            countView.setTextSize(14f)
            countView.layoutParams = countViewParams
            countView.id = R.id.martrix_tv
            layout.addView(countView)
            countView.visibility = GONE
        }
        addView(layout)
    }

    /**
     * A null or empty list leaves every cell showing only its placeholder. Entries past index 5
     * match no branch and are not shown; with nine entries, cells 0 to 5 show the first six and
     * the last cell also shows "+3".
     */
    fun setData(data: List<MediaEntry>?) {
        // With no cells the lookups below would return null and the calls on their results would
        // fail, so the method returns early.
        if (childCount == 0)
            return
        // Resets every cell first, so a later call with a shorter list leaves no stale thumbnails
        // or badges from the previous call.
        imgids.forEach {
            findViewById<RoundRectImageView>(it).visibility = View.GONE
        }
        videoids.forEach {
            findViewById<ImageView>(it).visibility = View.GONE
        }
        var countView = findViewById<TextView>(R.id.martrix_tv)
        countView.visibility = View.GONE
        data?.forEachIndexed { index, mediaEntry ->
            when (index) {
                0 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image1)
                    iv.visibility = View.VISIBLE
                    // Glide loads the thumbnail asynchronously from API.PIC_PREFIX joined with the
                    // entry's thum path; only an entry whose type is exactly "video" also shows
                    // the badge.
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v1).visibility = View.VISIBLE
                    }

                }
                1 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image2)
                    iv.visibility = View.VISIBLE
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v2).visibility = View.VISIBLE
                    }

                }
                2 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image3)
                    iv.visibility = View.VISIBLE
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v3).visibility = View.VISIBLE
                    }

                }
                3 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image4)
                    iv.visibility = View.VISIBLE
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v4).visibility = View.VISIBLE
                    }
                }
                4 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image5)
                    iv.visibility = View.VISIBLE
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v5).visibility = View.VISIBLE
                    }
                }
                5 -> {
                    var iv = findViewById<RoundRectImageView>(R.id.martrix_image6)
                    iv.visibility = View.VISIBLE
                    Glide.with(context).load(API.PIC_PREFIX + mediaEntry.thum).into(iv)
                    if (mediaEntry.type == "video") {
                        findViewById<ImageView>(R.id.martrix_v6).visibility = View.VISIBLE
                    }
                    // This is only reached when the list has at least six entries, and the text
                    // shows how many entries are left out, e.g. a size of 8 gives "+2".
                    if (data.size > maxNumb) {
                        countView.text = "+${data.size - maxNumb}"
                        countView.visibility = View.VISIBLE
                    }
                }
            }

        }
    }




}
