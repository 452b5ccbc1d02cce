/*
 * Renders a View or Drawable into an ARGB_8888 bitmap, and saves a bitmap as JPEG after shrinking
 * it so its longer side is at most 1280.
 */
package com.bravotix.benben.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import java.io.File
import java.io.FileOutputStream

object BitmapUtils {
    private const val MAX_SIDE = 1280

    /**
     * 把View绘制成图片
     */
    @JvmStatic
    fun createBitmap(view: View): Bitmap {
        // Sizes below 1 are raised to 1, so an unmeasured view yields a 1x1 bitmap instead of
        // failing.
        val bitmap = Bitmap.createBitmap(maxOf(view.width, 1), maxOf(view.height, 1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    @JvmStatic
    fun drawableToBitamp(drawable: Drawable): Bitmap {
        // An existing bitmap is returned directly, without drawing.
        if (drawable is BitmapDrawable && drawable.bitmap != null) return drawable.bitmap
        // Drawables without an intrinsic size get 1 pixel on that side.
        val w = if (drawable.intrinsicWidth > 0) drawable.intrinsicWidth else 1
        val h = if (drawable.intrinsicHeight > 0) drawable.intrinsicHeight else 1
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, w, h)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * 缩小(长边不超过1280)后以jpg保存到path
     */
    @JvmStatic
    fun saveSmallBitmap2SDCard(bitmap: Bitmap?, path: String) {
        bitmap ?: return
        // A 2560x1440 bitmap gives scale 0.5 and becomes 1280x720; an 800x600 one gives scale
        // above 1 and is saved at its own size.
        val scale = MAX_SIDE.toFloat() / maxOf(bitmap.width, bitmap.height)
        val small = if (scale < 1) Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt(), (bitmap.height * scale).toInt(), true) else bitmap
        val file = File(path)
        file.parentFile?.mkdirs()
        // Saved at JPEG quality 80, and use closes the stream even if compress throws.
        FileOutputStream(file).use { small.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }
}
