/*
 * A SmartRefreshLayout pull-to-refresh header that shows a progress bar while refreshing, then
 * reveals a message by widening its text view. On PullDownToRefresh it collapses the text to width
 * 0 and loads showTxt into it. onFinish hides the bar and animates the width to the display width
 * over 400 ms. setShowTxt lets a caller replace the message, and the animation listener puts the
 * default message back when the sweep ends or is cancelled.
 */
package com.bravotix.benben.widget.refresh

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.bravotix.benben.R
import com.bravotix.benben.utils.ScreenUtil
import com.bravotix.benben.widget.qz.QzTextView
import com.scwang.smartrefresh.layout.api.RefreshHeader
import com.scwang.smartrefresh.layout.api.RefreshKernel
import com.scwang.smartrefresh.layout.api.RefreshLayout
import com.scwang.smartrefresh.layout.constant.RefreshState
import com.scwang.smartrefresh.layout.constant.SpinnerStyle

class MRefreshHeader @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), RefreshHeader {

    private val textView: QzTextView
    private val proBar: ProgressBar
    /**
     * Read only when the state becomes PullDownToRefresh, so a setShowTxt call must come before
     * that pull starts. A value set later is reset by the finish animation before it is ever
     * shown.
     */
    private var showTxt="数据已更新"

    override fun getView(): View {
        return this
    }

    init {
        // Inflates the same layout as MRefreshFooter and attaches it to this view before the
        // fields are read from it.
        val inflate = inflate(context, R.layout.layout_refresh_header, this)
        textView = inflate.findViewById(R.id.refresh_head_text)
        proBar = inflate.findViewById(R.id.refresh_head_bar)
    }

    override fun getSpinnerStyle(): SpinnerStyle {
        return SpinnerStyle.Translate
    }

    override fun setPrimaryColors(vararg colors: Int) {

    }

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {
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


    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {
        when (newState) {
            RefreshState.PullDownToRefresh -> {
                proBar.visibility = View.VISIBLE
                textView.visibility = View.GONE
                val layoutParams = textView.layoutParams
                layoutParams.width = 0
                textView.layoutParams = layoutParams
                textView.text = showTxt
            }
            else -> {}
        }
    }

    private fun startTextAnim() {
        val animatorInt = ValueAnimator.ofInt(0, ScreenUtil.getDisplayWidthPixels(context))
        animatorInt.addUpdateListener {
            val animatedValue = it.animatedValue as Int
            val layoutParams = textView.layoutParams
            layoutParams.width = animatedValue
            textView.layoutParams = layoutParams
        }
        // Restoring the default on both end and cancel makes a custom message last for one reveal.
        // For example, setShowTxt("3 new items") shows once, and the next pull shows the default
        // again.
        animatorInt.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                showTxt = "数据已更新"
            }

            override fun onAnimationCancel(animation: Animator) {
                showTxt = "数据已更新"
            }

            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
        animatorInt.duration = 400
        animatorInt.start()
    }
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int {
        proBar.visibility = View.GONE
        textView.visibility = View.VISIBLE
        startTextAnim()
        // Milliseconds the layout holds the finished header open, leaving 1400 ms after the 400 ms
        // sweep ends.
        return 1800
    }

    fun setShowTxt(string: String) {
        showTxt=string
    }

}
