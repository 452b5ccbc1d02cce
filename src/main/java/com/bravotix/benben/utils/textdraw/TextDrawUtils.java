package com.bravotix.benben.utils.textdraw;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.widget.TextView;

/**
 * 在文字前插入一张(圆形头像)图片, 图片大小与文字行高一致并居中
 */
public class TextDrawUtils {

    public static void setDrawableText(Context context, TextView textView, String text, Drawable drawable) {
        if (textView == null) return;
        int size = (int) (textView.getTextSize() * 1.2f);
        drawable.setBounds(0, 0, size, size);
        SpannableString span = new SpannableString("  " + (text == null ? "" : text));
        span.setSpan(new CenterImageSpan(drawable), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(span);
    }
}
