/*
 * Reserves and paints a divider below each item except the last. getItemOffsets() adds
 * dividerHeight to the bottom offset, and onDraw() paints a rectangle in that gap for every
 * visible child that has one.
 */
package com.bravotix.benben.ui.main.fragment

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import androidx.annotation.ColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * 竖向列表的分割线：行与行之间画一条 dividerHeight 高、color 色的横线
 */
class DividerLinearItemDecoration(private val dividerHeight: Int, @ColorInt color: Int) : RecyclerView.ItemDecoration() {
    private val paint = Paint().apply { this.color = color }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // The last item (itemCount - 1) and views without an adapter position get no gap; with 5
        // items, only positions 0 to 3 get one.
        if (position != RecyclerView.NO_POSITION && position < state.itemCount - 1) outRect.bottom = dividerHeight
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position >= state.itemCount - 1) continue
            // The divider starts below the child's bottom margin and spans the list width minus
            // horizontal padding.
            val top = child.bottom + (child.layoutParams as RecyclerView.LayoutParams).bottomMargin
            c.drawRect(parent.paddingLeft.toFloat(), top.toFloat(), (parent.width - parent.paddingRight).toFloat(), (top + dividerHeight).toFloat(), paint)
        }
    }
}
