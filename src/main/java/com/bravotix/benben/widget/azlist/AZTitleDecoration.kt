/*
 * Draws a letter header above the first item of each letter group and keeps the header of the top
 * visible item pinned to the top of the list. getItemOffsets reserves the header height above a
 * group's first item, and onDraw paints the header into that gap. onDrawOver paints the pinned
 * header last, so it sits above the items. Letters come from the adapter only when it is an
 * AZBaseAdapter; otherwise, or when an item's letter is null, no header is drawn.
 */
package com.bravotix.benben.widget.azlist

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * 在每组首字母的第一项上方画标题栏，列表顶部的标题悬停
 */
class AZTitleDecoration(private val attrs: TitleAttributes) : RecyclerView.ItemDecoration() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = attrs.textSize }

    /**
     * All sizes are px, computed once from the screen density: a 30dp bar, 14dp text and 16dp left
     * text padding.
     */
    class TitleAttributes(context: Context) {
        val density = context.resources.displayMetrics.density
        val height = (30 * density).toInt()
        val textSize = 14 * density
        val textPadding = 16 * density
        val textColor = Color.parseColor("#999999")
        val backgroundColor = Color.parseColor("#F6F6F6")
    }

    private fun letters(parent: RecyclerView, pos: Int) = (parent.adapter as? AZBaseAdapter<*, *>)?.getSortLetters(pos)

    /**
     * An item starts a group when it is at position 0 or its letter differs from the previous
     * item's; two null letters count as equal.
     */
    private fun isFirst(parent: RecyclerView, pos: Int) =
        pos == 0 || letters(parent, pos) != letters(parent, pos - 1)

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos != RecyclerView.NO_POSITION && letters(parent, pos) != null && isFirst(parent, pos)) outRect.top = attrs.height
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos == RecyclerView.NO_POSITION || !isFirst(parent, pos)) continue
            val l = letters(parent, pos) ?: continue
            // The header sits in the gap getItemOffsets left, ending at the child's top edge.
            drawTitle(c, parent, child.top - attrs.height, l)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val first = parent.getChildAt(0) ?: return
        val pos = parent.getChildAdapterPosition(first)
        if (pos == RecyclerView.NO_POSITION) return
        val l = letters(parent, pos) ?: return
        // The top visible item's header is pinned at 0. When that item is the last of its group
        // and its bottom is above the header height, the header moves up with it: at height 30 and
        // bottom 20, top becomes -10.
        var top = 0
        // The pinned title is pushed up by the next group's title.
        if (first.bottom < attrs.height && letters(parent, pos + 1) != l) top = first.bottom - attrs.height
        drawTitle(c, parent, top, l)
    }

    private fun drawTitle(c: Canvas, parent: RecyclerView, top: Int, text: String) {
        paint.color = attrs.backgroundColor
        c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), (top + attrs.height).toFloat(), paint)
        paint.color = attrs.textColor
        // Subtracting ascent (negative) and descent from the height, then halving, places the
        // baseline so the text is vertically centered in the bar.
        c.drawText(text, parent.paddingLeft + attrs.textPadding, top + (attrs.height - paint.ascent() - paint.descent()) / 2, paint)
    }
}
