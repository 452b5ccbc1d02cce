/*
 * Extends ExpressionHttpTextView so each instance ends up with one of three bundled fonts or keeps
 * its current non-default typeface. Both constructors pass a font name to initFontFormat: the name
 * comes from the QzTextView styleable, or is empty if missing. initFontFormat loads all three
 * fonts and picks the typeface, and setFontFormat reruns the same choice later.
 */
package com.bravotix.benben.widget.qz

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import com.mabeijianxi.jianxiexpression.widget.ExpressionHttpTextView
import com.bravotix.benben.R
import com.bravotix.benben.utils.TypefaceHelper

@SuppressLint("AppCompatCustomView")
open class QzHttpTextView : ExpressionHttpTextView {
    val FONT_REGULAR55 = "regular55"
    val FONT_REGULAR85 = "regular85"
    val FONT_BOLD75 = "bold75"
    private lateinit var font_reg55: Typeface
    private lateinit var font_reg85: Typeface
    private lateinit var font_bold75: Typeface

    constructor(context: Context) : super(context) {
        initFontFormat("")
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // Index 0 is the first attribute declared in the QzTextView styleable. A missing attribute
        // gives null, which TextUtils.isEmpty treats like an empty string.
        val array = context.obtainStyledAttributes(attrs, R.styleable.QzTextView);
        val fontFormat = array.getString(0);
        array.recycle();

        if (!TextUtils.isEmpty(fontFormat)) {
            initFontFormat(fontFormat!!)
        } else {
            initFontFormat("")
        }
    }

    private fun initFontFormat(fontFormat: String) {
        font_reg55 = TypefaceHelper.get(context, "font/Regular_55_Regular.ttf")
        font_reg85 = TypefaceHelper.get(context, "font/Regular_85_Bold.ttf")
        font_bold75 = TypefaceHelper.get(context, "font/SemiBold_75_SemiBold.ttf")

        // Names match exactly and case-sensitively. Any other name keeps the current typeface
        // unless it equals a system default, so after setFontFormat("regular85") a later
        // setFontFormat("") leaves the regular85 font in place.
        val newTypeFace: Typeface = when {
            fontFormat == FONT_REGULAR55 -> font_reg55
            fontFormat == FONT_REGULAR85 -> font_reg85
            fontFormat == FONT_BOLD75 -> font_bold75
            else -> {
                // Map the system default typefaces onto the bundled fonts
                when {
                    typeface == Typeface.DEFAULT -> font_reg55
                    typeface == Typeface.DEFAULT_BOLD -> font_bold75
                    else -> typeface
                }
            }
        }

        typeface = newTypeFace

    }

    fun setFontFormat(fontFormat: String) {
        initFontFormat(fontFormat)
    }
}
