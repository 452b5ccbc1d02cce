/*
 * Applies the same font selection as QzHttpTextView to an ExpressionTextView. The constructors
 * read an optional font name, and initFontFormat loads the three bundled fonts. It then maps a
 * known name to its font, or replaces a null or system default typeface.
 */
package com.bravotix.benben.widget.qz

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import com.mabeijianxi.jianxiexpression.widget.ExpressionTextView
import com.bravotix.benben.R
import com.bravotix.benben.utils.TypefaceHelper

@SuppressLint("AppCompatCustomView")
class QzTextView : ExpressionTextView {
    val FONT_REGULAR55 = "regular55"
    val FONT_REGULAR85 = "regular85"
    val FONT_BOLD75 = "bold75"
    var showLog = false
    constructor(context: Context) : super(context) {
        initFontFormat("")
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        val array = context.obtainStyledAttributes(attrs, R.styleable.QzTextView);
        val fontFormat = array.getString(0);
        array.recycle();

        if (!TextUtils.isEmpty(fontFormat)) {
            initFontFormat(fontFormat!!)
        } else {
            initFontFormat("")
        }
    }


    /**
     * These are lateinit with no initializer, so their position after the constructors does not
     * matter. initFontFormat, called from every constructor, reassigns all three on each call.
     */
    private lateinit var font_reg55: Typeface
    private lateinit var font_reg85: Typeface
    private lateinit var font_bold75: Typeface

    private fun initFontFormat(fontFormat: String) {
        font_reg55 = TypefaceHelper.get(context, "font/Regular_55_Regular.ttf")
        font_reg85 = TypefaceHelper.get(context, "font/Regular_85_Bold.ttf")
        font_bold75 = TypefaceHelper.get(context, "font/SemiBold_75_SemiBold.ttf")

        val newTypeFace: Typeface = when {
            fontFormat == FONT_REGULAR55 -> font_reg55
            fontFormat == FONT_REGULAR85 -> font_reg85
            fontFormat == FONT_BOLD75 -> font_bold75
            else -> {
                // Map a missing or system default typeface onto the bundled fonts
                when {
                    // A null current typeface becomes regular55, DEFAULT becomes regular55 and
                    // DEFAULT_BOLD becomes bold75. Any other typeface is kept, so newTypeFace
                    // always receives a non-null font.
                    typeface == null -> {

                        font_reg55
                    }
                    typeface == Typeface.DEFAULT -> font_reg55
                    typeface == Typeface.DEFAULT_BOLD -> font_bold75
                    else -> typeface
                }
            }
        }


        typeface = newTypeFace
    }

    /**
     * Can be called after construction. An unrecognised name does not reset to regular55 unless
     * the current typeface is null or a system default.
     */
    fun setFontFormat(fontFormat: String) {
        initFontFormat(fontFormat)
    }

}
