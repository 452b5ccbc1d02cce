/*
 * A PopupWindow that wraps its content, takes focus and closes on outside touches. When
 * showAnimMode is 1, showAtLocation adds a grow-and-fade-in animation; other values and other ways
 * of showing the window do not animate.
 */
package com.bravotix.benben.widget.popupw

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.widget.PopupWindow

/**
 * 弹出窗基类：包裹内容、点外部关闭；showAnimMode 为1时内容从右上角缩放淡入
 */
class BasePopupWindow(context: Context) : PopupWindow(context) {
    var showAnimMode = 0

    init {
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isOutsideTouchable = true
        // A non-null background is set so that outside touches close the window; being
        // transparent, it does not change how the popup looks.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        if (showAnimMode == 1) {
            val anim = AnimationSet(true)
            // Scales from 60% to full size with the pivot at the right edge (x 1.0) and top edge
            // (y 0.0), so the content grows out of its top-right corner.
            anim.addAnimation(ScaleAnimation(0.6f, 1f, 0.6f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0f))
            anim.addAnimation(AlphaAnimation(0f, 1f))
            anim.duration = 200
            // Does nothing when no content view is set.
            contentView?.startAnimation(anim)
        }
    }
}
