/*
 * A title bar built in code rather than inflated: init reads the title, right text and
 * back-visibility attributes from XML, then adds three children in a fixed order: back icon at the
 * start, bold single-line title centred, and right text at the end. Both clicks are forwarded to
 * one optional listener that setTbListener installs, so clicks made before that call do nothing.
 * setTitle and showRightTxt change the bar after construction. Tests reach the right text as the
 * last child, so adding children after it would break them.
 */
package com.bravotix.benben.widget.topbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.bravotix.benben.R

/**
 * 标题栏：返回键、居中标题、右侧文字（xml: tb_title, tb_rightTxt, tb_showReturn）
 */
class Topbar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val title = TextView(context)
    private val back = ImageView(context)
    private val rightTxt = TextView(context)
    /**
     * Stays null until setTbListener is called; the click lambdas use a safe call, so an unset
     * listener just ignores clicks.
     */
    private var listener: TopBarListener? = null

    init {
        val dp = resources.displayMetrics.density
        // Every attribute is read before recycle, because the TypedArray must not be used after it
        // is returned.
        val a = context.obtainStyledAttributes(attrs, R.styleable.Topbar)
        title.text = a.getString(R.styleable.Topbar_tb_title)
        rightTxt.text = a.getString(R.styleable.Topbar_tb_rightTxt)
        // The back icon shows unless tb_showReturn is set to false.
        back.visibility = if (a.getBoolean(R.styleable.Topbar_tb_showReturn, true)) View.VISIBLE else View.GONE
        a.recycle()
        // 48 dp, for example 144 px at density 3; the back icon's width uses the same 48 dp.
        minimumHeight = (48 * dp).toInt()

        back.setImageResource(R.drawable.h7_ic_back)
        back.scaleType = ImageView.ScaleType.CENTER
        addView(back, LayoutParams((48 * dp).toInt(), LayoutParams.MATCH_PARENT, Gravity.START or Gravity.CENTER_VERTICAL))

        title.setTextColor(Color.parseColor("#333333"))
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        title.paint.isFakeBoldText = true
        title.setSingleLine()
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))

        rightTxt.setTextColor(Color.parseColor("#333333"))
        rightTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        rightTxt.gravity = Gravity.CENTER
        rightTxt.setPadding((15 * dp).toInt(), 0, (15 * dp).toInt(), 0)
        // Based only on the XML text; showRightTxt can override it later, even when the text is
        // empty.
        rightTxt.visibility = if (rightTxt.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Added last, so it is drawn above the centred title if the two overlap.
        addView(rightTxt, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END or Gravity.CENTER_VERTICAL))

        back.setOnClickListener { listener?.onReturn() }
        rightTxt.setOnClickListener { listener?.onTxtClick() }
    }

    fun setTitle(text: String) {
        title.text = text
    }

    /**
     * Only toggles visibility and does not check whether there is any text to show.
     */
    fun showRightTxt(show: Boolean) {
        rightTxt.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setTbListener(l: TopBarListener) {
        listener = l
    }
}
