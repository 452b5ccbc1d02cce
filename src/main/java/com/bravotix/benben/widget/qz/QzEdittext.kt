/*
 * An edit text with expression support that applies one of three bundled fonts and reports taps on
 * its compound drawables. initFontFormat picks the font from a format name, which comes from the
 * QzTextView styleable or from setFontFormat; when no name matches, it maps the platform default
 * typefaces onto the bundled ones. On finger release, and only while a listener is set,
 * onTouchEvent tests the left, right, top and bottom drawables in that order. It reports the first
 * hit with one of the CLICK_ constants and consumes the event.
 */
package com.bravotix.benben.widget.qz

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.Range
import android.view.MotionEvent
import com.mabeijianxi.jianxiexpression.widget.ExpressionEditText
import com.bravotix.benben.R
import com.bravotix.benben.utils.TypefaceHelper

class QzEdittext : ExpressionEditText {


    private lateinit var font_reg55: Typeface
    private lateinit var font_reg85: Typeface
    private lateinit var font_bold75: Typeface


    /**
     * Format names accepted by initFontFormat; any other value falls back to mapping the current
     * typeface.
     */
    val FONT_REGULAR55: String = "regular55"
    val FONT_REGULAR85: String = "regular85"
    val FONT_BOLD75: String = "bold75"

    /**
     * Codes passed to OnIconClickListener to say which drawable was tapped.
     */
    val CLICK_LEFT_ICON = 0
    val CLICK_TOP_ICON = 1
    val CLICK_RIGHT_ICON = 2
    val CLICK_BOTTOM_ICON = 3

    constructor(context: Context) : super(context) {
        initFontFormat("")
    }

    constructor (context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Reads the first attribute of the QzTextView styleable as the format name, so this view
        // shares that attribute set; the array is recycled right after reading.
        var typedArray = context.obtainStyledAttributes(attrs, R.styleable.QzTextView)
        var fontformat = typedArray.getString(0)
        typedArray.recycle()
        if (!TextUtils.isEmpty(fontformat)) {
            initFontFormat(fontformat!!)
        } else {
            initFontFormat("")
        }
    }

    private fun initFontFormat(fontFormat: String) {
        // All three fonts are fetched through TypefaceHelper on every call, so each later
        // setFontFormat repeats these lookups.
        font_reg55 = TypefaceHelper.get(context, "font/Regular_55_Regular.ttf")
        font_reg85 = TypefaceHelper.get(context, "font/Regular_85_Bold.ttf")
        font_bold75 = TypefaceHelper.get(context, "font/SemiBold_75_SemiBold.ttf")
        var result: Typeface? = null
        when (fontFormat) {
            FONT_REGULAR55 -> {
                result = font_reg55
            }
            FONT_REGULAR85 -> {
                result = font_reg85
            }
            FONT_BOLD75 -> {
                result = font_bold75
            }
            else -> {
                // With no matching name the current typeface is translated: the platform regular
                // default becomes the regular 55 font, the bold default becomes the semibold 75
                // font, and any other typeface is kept as it is.
                result = when (typeface) {
                    Typeface.DEFAULT -> font_reg55
                    Typeface.DEFAULT_BOLD -> font_bold75
                    else -> typeface
                }
            }

        }
        setTypeface(result)

    }

    fun setFontFormat(fontFormat: String) {
        initFontFormat(fontFormat)
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null) {
            val dx = event.x.toInt()
            val dy = event.y.toInt()
            if (event.action == MotionEvent.ACTION_UP) {
                // Without a listener nothing is intercepted, and the text view handles the release
                // as usual.
                if (onIconClickListener == null) {
                    return super.onTouchEvent(event)
                }
                val drawables = compoundDrawables
                val mLeftDrawable = drawables[0]
                val mTopDrawable = drawables[1]
                val mRightDrawable = drawables[2]
                val mBottomDrawable = drawables[3]

                // These locals shadow the view's padding and add each drawable's size, giving the
                // bounds of the text area between the drawables; the hit areas below mix them with
                // the raw this.padding values.
                val paddingTop = paddingTop + (if (mTopDrawable == null) 0 else mTopDrawable.intrinsicHeight)
                val paddingBottom = paddingBottom + (if (mBottomDrawable == null) 0 else mBottomDrawable.intrinsicHeight)
                val paddingLeft = paddingLeft + (if (mLeftDrawable == null) 0 else mLeftDrawable.intrinsicWidth)
                val paddingRight = paddingRight + (if (mRightDrawable == null) 0 else mRightDrawable.intrinsicWidth)

                val bodyWith = (width - paddingLeft - paddingRight)
                val centerHorizontal = (bodyWith / 2) + paddingLeft
                val bodyHeight = (height - paddingTop - paddingBottom)
                val centerVertical = (bodyHeight / 2) + paddingTop

                //判断点击位置是否落在各方向图标的区域内
                var outizeWidth: Int
                var outizeHeight: Int
                var horizontalArea: Range<Int>
                var verticalArea: Range<Int>

                // The left hit area runs horizontally from the raw left padding to the drawable's
                // right edge and is centered vertically on the text area, with both extents
                // widened by the drawable padding. Example: paddingLeft 20, a 40x40 drawable,
                // drawable padding 10 and height 100 with no top or bottom drawable give x 10..70
                // and y 50 - 20 - 10 = 20 up to 80, both ends inclusive.
                if (null != mLeftDrawable) {
                    outizeWidth = mLeftDrawable.intrinsicWidth
                    outizeHeight = mLeftDrawable.intrinsicHeight
                    horizontalArea = Range(
                        this.paddingLeft - compoundDrawablePadding,
                        this.paddingLeft + outizeWidth + compoundDrawablePadding
                    )
                    verticalArea = Range(
                        centerVertical - outizeHeight / 2 - compoundDrawablePadding,
                        centerVertical + outizeHeight / 2 + compoundDrawablePadding
                    )
                    if (horizontalArea.contains(dx) && verticalArea.contains(dy)) {
                        onIconClickListener?.onIconClickListener(this, CLICK_LEFT_ICON)
                        // Returning true consumes the release, so the text view's own handling of
                        // it is skipped.
                        return true
                    }

                }
                // The right hit area mirrors the left one, measured back from the view's right
                // edge.
                if (null != mRightDrawable) {
                    outizeWidth = mRightDrawable.intrinsicWidth
                    outizeHeight = mRightDrawable.intrinsicHeight
                    horizontalArea = Range(
                        width - this.paddingRight - outizeWidth - compoundDrawablePadding,
                        width - this.paddingRight + compoundDrawablePadding
                    )
                    verticalArea = Range(
                        centerVertical - outizeHeight / 2 - compoundDrawablePadding,
                        centerVertical + outizeHeight / 2 + compoundDrawablePadding
                    )
                    if (horizontalArea.contains(dx) && verticalArea.contains(dy)) {
                        onIconClickListener?.onIconClickListener(
                            this, CLICK_RIGHT_ICON
                        )
                        return true
                    }

                }
                // The top and bottom hit areas are centered horizontally on the text area and span
                // vertically from the raw padding to the drawable's inner edge, again widened by
                // the drawable padding.
                if (null != mTopDrawable) {
                    outizeWidth = mTopDrawable.intrinsicWidth
                    outizeHeight = mTopDrawable.intrinsicHeight
                    horizontalArea = Range(
                        centerHorizontal - outizeWidth / 2 - compoundDrawablePadding,
                        centerHorizontal + outizeWidth / 2 + compoundDrawablePadding
                    )
                    verticalArea = Range(
                        (this.paddingTop - compoundDrawablePadding),
                        (paddingTop + compoundDrawablePadding)
                    )
                    if (horizontalArea.contains(dx) && verticalArea.contains(dy)) {
                        onIconClickListener?.onIconClickListener(
                            this, CLICK_TOP_ICON
                        )
                        return true
                    }

                }
                if (null != mBottomDrawable) {
                    outizeWidth = mBottomDrawable.intrinsicWidth
                    horizontalArea = Range(
                        centerHorizontal - outizeWidth / 2 - compoundDrawablePadding,
                        centerHorizontal + outizeWidth / 2 + compoundDrawablePadding
                    )
                    verticalArea = Range(
                        height - paddingBottom - compoundDrawablePadding,
                        height - this.paddingBottom + compoundDrawablePadding
                    )
                    if (horizontalArea.contains(dx) && verticalArea.contains(dy)) {
                        onIconClickListener?.onIconClickListener(
                            this, CLICK_BOTTOM_ICON
                        )
                        return true
                    }
                }

            }
        }

        // Other actions, misses and null events fall through to the normal edit text handling.
        return super.onTouchEvent(event)
    }

    private var onIconClickListener: OnIconClickListener? = null
    /**
     * Setting a listener turns on icon hit testing in onTouchEvent.
     */
    fun setOnIconClickListener(onIconClickListener: OnIconClickListener) {
        this.onIconClickListener = onIconClickListener
    }

    public interface OnIconClickListener {
        fun onIconClickListener(view: QzEdittext, iconType: Int)
    }


}
