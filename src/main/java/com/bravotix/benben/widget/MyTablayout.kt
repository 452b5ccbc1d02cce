/*
 * Shows a horizontally scrolling row of text tabs whose highlight follows a ViewPager. setTitle
 * rebuilds the tab views and setupWithViewPager registers for page changes. Both end in select,
 * which restyles every tab and scrolls the chosen one toward the middle. A tab click only changes
 * the pager's page; the highlight then follows through the page-change listener.
 */
package com.bravotix.benben.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bravotix.benben.R

/**
 * 可横向滚动的标签栏：setTitle 设置标签文字，setupWithViewPager 与 ViewPager 联动
 */
class MyTablayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    HorizontalScrollView(context, attrs) {
    private val tabs = LinearLayout(context)
    private var pager: ViewPager? = null

    init {
        isHorizontalScrollBarEnabled = false
        // The row is the scroll view's only child, and its wrap_content width lets it grow wider
        // than the screen so it can scroll.
        addView(tabs, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
    }

    fun setTitle(titles: List<String>) {
        tabs.removeAllViews()
        // Padding is 12dp on each side, converted to px with the screen density.
        val pad = (12 * resources.displayMetrics.density).toInt()
        titles.forEachIndexed { i, t ->
            val tv = TextView(context)
            tv.text = t
            tv.gravity = Gravity.CENTER
            tv.setPadding(pad, 0, pad, 0)
            // With no pager this click does nothing; with one, setting currentItem fires
            // onPageSelected, which calls select.
            tv.setOnClickListener { pager?.currentItem = i }
            tabs.addView(tv, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }
        // Keeps the pager's current page highlighted after a rebuild, or the first tab if no pager
        // is attached yet.
        select(pager?.currentItem ?: 0)
    }

    fun setupWithViewPager(viewPager: ViewPager) {
        pager = viewPager
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = select(position)
        })
        // Each call adds one more page listener to the given pager.
        select(viewPager.currentItem)
    }

    private fun select(position: Int) {
        for (i in 0 until tabs.childCount) {
            val tv = tabs.getChildAt(i) as TextView
            val sel = i == position
            tv.setTextColor(if (sel) ContextCompat.getColor(context, R.color.mian_color) else Color.parseColor("#999999"))
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (sel) 16f else 14f)
            tv.paint.isFakeBoldText = sel
            // Centers the selected tab: a tab at left 400px and 100px wide in a 300px view scrolls
            // to 400 - 100 = 300, showing it at 100..200. It is posted so that left and width are
            // read after newly added tabs have been laid out.
            if (sel) post { smoothScrollTo(tv.left - (width - tv.width) / 2, 0) }
        }
    }
}
