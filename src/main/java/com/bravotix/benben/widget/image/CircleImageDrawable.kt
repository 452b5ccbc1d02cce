/*
 * Draws a bitmap as a circle filling the smaller side of its bounds, center-cropped. A clamped
 * bitmap shader on the paint supplies the pixels, and draw scales and centers the shader with a
 * matrix before filling the circle.
 */
package com.bravotix.benben.widget.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Shader
import android.graphics.drawable.Drawable

/**
 * 把Bitmap画成圆形的Drawable（居中裁剪）
 */
class CircleImageDrawable(private val bitmap: Bitmap) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    }
    /**
     * The bitmap's shorter side; it is also the intrinsic width and height.
     */
    private val size = minOf(bitmap.width, bitmap.height)

    override fun draw(canvas: Canvas) {
        val b = bounds
        val d = minOf(b.width(), b.height()).toFloat()
        // Scales the bitmap's shorter side to the circle's diameter, then centers it. For example,
        // a 200x100 bitmap in 50x50 bounds gets scale 0.5, becomes 100x50 and is shifted x by 25 -
        // 50 = -25, cropping the sides.
        val scale = d / size
        val m = Matrix()
        m.setScale(scale, scale)
        m.postTranslate(b.exactCenterX() - bitmap.width * scale / 2, b.exactCenterY() - bitmap.height * scale / 2)
        paint.shader.setLocalMatrix(m)
        canvas.drawCircle(b.exactCenterX(), b.exactCenterY(), d / 2, paint)
    }

    override fun getIntrinsicWidth() = size

    override fun getIntrinsicHeight() = size

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    /**
     * The corners outside the circle are left transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
