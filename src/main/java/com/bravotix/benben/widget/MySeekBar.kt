package com.bravotix.benben.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.bravotix.benben.R

/**
 * 双滑块区间选择条，刻度为 xml 的 msb_min..msb_max（每格1）。setPos 以格序号设置两个滑块，
 * 滑动或 setPos 后 listener 收到左右两个滑块，滑块的 point.mark 为所在刻度值。
 */
class MySeekBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    class Point(val mark: Int)
    class Thumb(var point: Point)

    private val dp = resources.displayMetrics.density
    private val min: Int
    private val count: Int
    private val left: Thumb
    private val right: Thumb
    private var leftIndex = 0
    private var rightIndex: Int
    private var dragging: Thumb? = null
    private var listener: ((Thumb, Thumb) -> Unit)? = null
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.MySeekBar)
        min = a.getInt(R.styleable.MySeekBar_msb_min, 0)
        count = maxOf(a.getInt(R.styleable.MySeekBar_msb_max, 100) - min + 1, 2)
        a.recycle()
        rightIndex = count - 1
        left = Thumb(Point(min))
        right = Thumb(Point(min + rightIndex))
        minimumHeight = (30 * dp).toInt()
    }

    fun setListener(l: (Thumb, Thumb) -> Unit) {
        listener = l
    }

    fun setPos(leftPos: Int, rightPos: Int) {
        leftIndex = leftPos.coerceIn(0, count - 1)
        rightIndex = rightPos.coerceIn(leftIndex, count - 1)
        changed()
    }

    private fun changed() {
        left.point = Point(min + leftIndex)
        right.point = Point(min + rightIndex)
        invalidate()
        listener?.invoke(left, right)
    }

    private val radius get() = 12 * dp
    private fun xOf(index: Int) = radius + (width - 2 * radius) * index / (count - 1)
    private fun indexOf(x: Float) = Math.round((x - radius) * (count - 1) / (width - 2 * radius)).coerceIn(0, count - 1)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(suggestedMinimumHeight, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        val cy = height / 2f
        paint.strokeWidth = 3 * dp
        paint.color = Color.parseColor("#E5E5E5")
        canvas.drawLine(radius, cy, width - radius, cy, paint)
        paint.color = ContextCompat.getColor(context, R.color.mian_color)
        canvas.drawLine(xOf(leftIndex), cy, xOf(rightIndex), cy, paint)
        for (x in floatArrayOf(xOf(leftIndex), xOf(rightIndex))) {
            paint.style = Paint.Style.FILL
            paint.color = Color.WHITE
            canvas.drawCircle(x, cy, radius - dp, paint)
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = dp
            paint.color = ContextCompat.getColor(context, R.color.mian_color)
            canvas.drawCircle(x, cy, radius - dp, paint)
            paint.style = Paint.Style.FILL
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val i = indexOf(event.x)
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The nearer thumb is dragged; on a tie the one that can still move that way.
                val dl = Math.abs(i - leftIndex)
                val dr = Math.abs(i - rightIndex)
                dragging = if (dl < dr || dl == dr && i < leftIndex) left else right
                move(i)
            }
            MotionEvent.ACTION_MOVE -> move(i)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> dragging = null
        }
        return true
    }

    private fun move(i: Int) {
        if (dragging === left && i != leftIndex) {
            leftIndex = minOf(i, rightIndex)
            changed()
        } else if (dragging === right && i != rightIndex) {
            rightIndex = maxOf(i, leftIndex)
            changed()
        }
    }
}
