/*
 * Lets the user pick a start and an end time in milliseconds within 0..120000, drawn over a strip
 * that spans the whole width. xOf and valueOf map linearly between time and x. Touch picks the
 * nearer handle, and drag moves it while keeping it at least minGap from the other. The listener
 * hears about the change on release, and also while dragging if isNotifyWhileDragging is set. The
 * two times drawn as text come from setStartEndTime, not from the selected values.
 */
package com.bravotix.benben.widget.seekbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * 视频裁剪的区间选择条，覆盖在帧列表上，值为毫秒（整条对应 0..120秒）。
 * 拖动两端选择区间，setStartEndTime 设置显示在两端的时间。
 */
class RangeSeekBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    enum class Thumb { MIN, MAX }

    interface OnRangeSeekBarChangeListener {
        fun onRangeSeekBarValuesChanged(bar: RangeSeekBarView, minValue: Long, maxValue: Long, action: Int, isMin: Boolean, pressedThumb: Thumb)
    }

    private val absoluteMax = 120 * 1000L
    /**
     * The handles always stay at least 1000 ms apart when dragged.
     */
    private val minGap = 1000L
    private val dp = resources.displayMetrics.density
    private val thumbW = 10 * dp
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textSize = 10 * dp }
    private var pressed: Thumb? = null
    private var listener: OnRangeSeekBarChangeListener? = null
    private var startTime = 0L
    private var endTime = 0L

    var selectedMinValue = 0L
        set(value) {
            // Any value set is held within 0..absoluteMax and triggers a redraw.
            field = value.coerceIn(0, absoluteMax)
            invalidate()
        }
    var selectedMaxValue = absoluteMax
        set(value) {
            field = value.coerceIn(0, absoluteMax)
            invalidate()
        }
    var isNotifyWhileDragging = false

    fun setOnRangeSeekBarChangeListener(l: OnRangeSeekBarChangeListener) {
        listener = l
    }

    /**
     * Only changes the displayed text and does not redraw by itself; the new times show on the
     * next redraw.
     */
    fun setStartEndTime(start: Long, end: Long) {
        startTime = start
        endTime = end
    }

    /**
     * Linear mapping: at width 600px, 1000 ms is 5px, and valueOf(300f) is 60000 ms.
     */
    private fun xOf(v: Long) = v.toFloat() * width / absoluteMax
    private fun valueOf(x: Float) = (x / width * absoluteMax).toLong().coerceIn(0, absoluteMax)

    override fun onDraw(canvas: Canvas) {
        val l = xOf(selectedMinValue)
        val r = xOf(selectedMaxValue)
        val h = height.toFloat()
        paint.style = Paint.Style.FILL
        // Dims the parts outside the selection with semi-transparent black.
        paint.color = 0x99000000.toInt()
        canvas.drawRect(0f, 0f, l, h, paint)
        canvas.drawRect(r, 0f, width.toFloat(), h, paint)
        paint.color = Color.WHITE
        canvas.drawRect(l, 0f, l + thumbW, h, paint)
        canvas.drawRect(r - thumbW, 0f, r, h, paint)
        canvas.drawRect(l, 0f, r, 2 * dp, paint)
        canvas.drawRect(l, h - 2 * dp, r, h, paint)
        // The start time is drawn at the top, just right of the left handle; the end time at the
        // bottom, just left of the right handle, using its measured width.
        canvas.drawText(time(startTime), l + thumbW + 2 * dp, 2 * dp - textPaint.ascent(), textPaint)
        val end = time(endTime)
        canvas.drawText(end, r - thumbW - 2 * dp - textPaint.measureText(end), h - 2 * dp - textPaint.descent(), textPaint)
    }

    private fun time(ms: Long): String {
        val s = ms / 1000
        // Truncates to whole seconds: 75400 ms gives 01:15.
        return String.format("%02d:%02d", s / 60, s % 60)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                val dl = Math.abs(event.x - xOf(selectedMinValue))
                val dr = Math.abs(event.x - xOf(selectedMaxValue))
                // A press counts only within 24dp of a handle. If it is near both, the left handle
                // wins when the distances are equal.
                pressed = if (minOf(dl, dr) > 24 * dp) null else if (dl <= dr) Thumb.MIN else Thumb.MAX
                // Returning false passes the gesture on, so this view gets no further events from
                // it.
                if (pressed == null) return false
                // Stops the parent from intercepting, so a scrolling parent does not take the drag
                // away.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                drag(event.x)
                if (isNotifyWhileDragging) notifyChange(event.action)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                drag(event.x)
                notifyChange(event.action)
                pressed = null
            }
        }
        return true
    }

    private fun drag(x: Float) {
        val v = valueOf(x)
        when (pressed) {
            // Example: with max at 5000, dragging min to 4800 leaves it at 4000. A negative result
            // is then raised to 0 by the setter, and on the max side the setter caps at
            // absoluteMax.
            Thumb.MIN -> selectedMinValue = minOf(v, selectedMaxValue - minGap)
            Thumb.MAX -> selectedMaxValue = maxOf(v, selectedMinValue + minGap)
            null -> {}
        }
    }

    private fun notifyChange(action: Int) {
        // No call is made when no handle is pressed.
        val t = pressed ?: return
        listener?.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue, action, t == Thumb.MIN, t)
    }
}
