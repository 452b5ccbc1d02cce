/*
 * Paints a four-digit numeric entry as a row of four boxes in place of the normal text. A length
 * filter caps input at size characters, and the hidden cursor and null background leave only what
 * onDraw paints. onDraw does not call the superclass, so the real text is never drawn; it reads
 * the current text on every pass and shows each digit in its box. A text watcher reports every
 * change to the listener and also reports completion whenever the text reaches four characters.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.bravotix.benben.R

/**
 * 分格密码输入框：4位数字，每位一个方框；输入变化和输满时回调 OnTextInputListener
 */
class SplitEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {
    private val size = 4
    private val dp = resources.displayMetrics.density
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 22 * dp; color = Color.parseColor("#333333") }
    private val rect = RectF()
    private var listener: OnTextInputListener? = null

    init {
        inputType = InputType.TYPE_CLASS_NUMBER
        filters = arrayOf(InputFilter.LengthFilter(size))
        isCursorVisible = false
        background = null
        // Gives the boxes a height of at least 50dp to size against.
        minimumHeight = (50 * dp).toInt()
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val t = s.toString()
                listener?.onTextInputChanged(t, t.length)
                // Fires every time the text reaches the full length, so deleting and retyping the
                // last digit reports completion again.
                if (t.length == size) listener?.onTextInputCompleted(t)
            }
        })
    }

    fun setOnTextInputListener(l: OnTextInputListener) {
        listener = l
    }

    override fun onDraw(canvas: Canvas) {
        val gap = 12 * dp
        // The box side is the smaller of a quarter of the width left after the gaps and the height
        // less one stroke width. For example, at density 1 with width 300 and height 50: (300 -
        // 36) / 4 = 66 against 49 gives 49, and start is (300 - 196 - 36) / 2 = 34, so the row is
        // centered.
        val box = minOf((width - gap * (size - 1)) / size, height.toFloat() - dp)
        val start = (width - box * size - gap * (size - 1)) / 2
        val t = text?.toString() ?: ""
        for (i in 0 until size) {
            val l = start + i * (box + gap)
            rect.set(l, (height - box) / 2, l + box, (height + box) / 2)
            // The box at index text length, the next one to fill, gets the accent color; once all
            // four are filled, no box is highlighted.
            boxPaint.color = if (i == t.length) ContextCompat.getColor(context, R.color.mian_color) else Color.parseColor("#DDDDDD")
            canvas.drawRoundRect(rect, 4 * dp, 4 * dp, boxPaint)
            // Shifting the baseline by half of ascent plus descent puts the glyph's vertical
            // middle at the box center.
            if (i < t.length) canvas.drawText(t[i].toString(), rect.centerX(), rect.centerY() - (textPaint.ascent() + textPaint.descent()) / 2, textPaint)
        }
    }

    interface OnTextInputListener {
        fun onTextInputChanged(text: String, length: Int)
        fun onTextInputCompleted(text: String)
    }
}
