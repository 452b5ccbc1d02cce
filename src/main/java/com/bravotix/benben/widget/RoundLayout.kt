/*
 * Clips everything its children draw to a rounded rectangle covering the whole layout.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * 把子控件裁剪成圆角的布局，setRadios 以px设置圆角
 */
class RoundLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val path = Path()
    private val rect = RectF()
    /**
     * Radius in px; at 0 the clip is a plain rectangle and nothing is rounded.
     */
    private var radios = 0f

    fun setRadios(px: Int) {
        radios = px.toFloat()
        invalidate()
    }

    /**
     * Only dispatchDraw is clipped, so children are rounded but the layout's own background, drawn
     * before this, is not. The path is rebuilt on every draw, so it follows size changes.
     */
    override fun dispatchDraw(canvas: Canvas) {
        path.reset()
        rect.set(0f, 0f, width.toFloat(), height.toFloat())
        path.addRoundRect(rect, radios, radios, Path.Direction.CW)
        canvas.save()
        canvas.clipPath(path)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
