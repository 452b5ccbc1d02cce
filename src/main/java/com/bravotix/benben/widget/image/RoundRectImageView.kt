/*
 * Shows an image clipped to a rounded rectangle covering the whole view, with a default radius of
 * 5dp.
 */
package com.bravotix.benben.widget.image

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

/**
 * 圆角图片，圆角默认5dp，setRadian 以dp设置
 */
class RoundRectImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {
    private val path = Path()
    private val rect = RectF()
    /**
     * Stored in px.
     */
    private var radius = 5 * resources.displayMetrics.density

    /**
     * Converts dp to px with the passed context's density and redraws.
     */
    fun setRadian(context: Context, dp: Int) {
        radius = dp * context.resources.displayMetrics.density
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        path.reset()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, radius, radius, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        super.onDraw(canvas)
        canvas.restore()
    }
}
