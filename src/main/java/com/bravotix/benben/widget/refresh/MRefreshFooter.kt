/*
 * A SmartRefreshLayout load-more footer that shows a progress bar while loading, then sweeps a
 * status text in by widening it. When the user pulls up, onStateChanged shows the bar and
 * collapses the text to width 0. onFinish hides the bar and animates the text width from 0 to the
 * display width. setNoMoreData switches the text between the no-more-data and loaded-complete
 * messages and sets mNoMoreData, which stops onStateChanged from touching the views so the
 * no-more-data text stays visible. Every constructor inflates the header layout into this view, so
 * the footer relies on the same text and progress-bar ids as MRefreshHeader.
 */
package com.bravotix.benben.widget.refresh

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.bravotix.benben.R
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.scwang.smartrefresh.layout.api.RefreshFooter
import com.scwang.smartrefresh.layout.api.RefreshKernel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

@SuppressLint("ViewConstructor")
class MRefreshFooter : LinearLayout, RefreshFooter {

    private val textView: QzTextView
    private val proBar: ProgressBar
    /**
     * Set only through setNoMoreData; while true, pulling up does not bring back the progress bar.
     */
    var mNoMoreData: Boolean = false

    override fun getView(): View {
        return this
    }

    constructor(context: Context) : super(context) {
        val inflate = View.inflate(context, R.layout.layout_refresh_header, this)
        textView = inflate.findViewById(R.id.refresh_head_text)
        proBar = inflate.findViewById(R.id.refresh_head_bar)

        textView.text = "加载完成"
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val inflate = View.inflate(context, R.layout.layout_refresh_header, this)
        textView = inflate.findViewById(R.id.refresh_head_text)
        proBar = inflate.findViewById(R.id.refresh_head_bar)

        textView.text = "加载完成"
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        val inflate = View.inflate(context, R.layout.layout_refresh_header, this)
        textView = inflate.findViewById(R.id.refresh_head_text)
        proBar = inflate.findViewById(R.id.refresh_head_bar)

        textView.text = "加载完成"
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        // Translate makes the layout move the footer together with the content instead of keeping
        // it fixed.
        return SpinnerStyle.Translate
    }

    /**
     * The colour, drag and movement callbacks below do nothing. The footer changes only in
     * onStateChanged, onFinish and setNoMoreData.
     */
    override fun setPrimaryColors(vararg colors: Int) {

    }

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {
    }

    override fun isSupportHorizontalDrag(): Boolean {
        return false
    }

    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {
    }

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {
    }

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {

    }

    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        proBar.visibility = View.GONE
        textView.visibility = View.VISIBLE
        startTextAnim()
        // The layout keeps the finished footer in view for this many milliseconds, so the 200 ms
        // text sweep has time to play before it closes.
        return 1000
    }

    private fun startTextAnim() {
        val animatorInt = ValueAnimator.ofInt(0, ScreenUtil.getDisplayWidthPixels(context))
        animatorInt.addUpdateListener {
            val animatedValue = it.animatedValue as Int
            val layoutParams = textView.layoutParams
            layoutParams.width = animatedValue
            // Reassigning layoutParams requests a new layout; changing width on the existing
            // object alone would not redraw the text at its new width. On a 1080-pixel display
            // each frame sets a width between 0 and 1080.
            textView.layoutParams = layoutParams
        }
        animatorInt.duration = 200
        animatorInt.start()
    }

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        if (mNoMoreData) return
        when (newState) {
            RefreshState.PullUpToLoad -> {
                proBar.visibility = View.VISIBLE
                textView.visibility = View.GONE
                val layoutParams = textView.layoutParams
                layoutParams.width = 0
                textView.layoutParams = layoutParams
            }
            else -> {}
        }
    }

    override fun setNoMoreData(noMoreData: Boolean): Boolean {
        // True shows the no-more-data text; false hides it and restores the loaded-complete text
        // for the next onFinish reveal.
        textView.text = if (noMoreData) "没有更多数据了" else "加载完成"
        proBar.visibility = View.GONE
        mNoMoreData = noMoreData
        if (noMoreData) {
            textView.visibility = View.VISIBLE
        } else {
            textView.visibility = View.GONE
        }
        return false
    }

}
