// Stands in for jianxiexpression's fork (com.mabeijianxi.jianxiexpression.widget.ExpressionHttpTextView): emoji text view with web links made clickable.
package com.mabeijianxi.jianxiexpression.widget;

import android.content.Context;
import android.text.util.Linkify;
import android.util.AttributeSet;

public class ExpressionHttpTextView extends ExpressionTextView {

    public ExpressionHttpTextView(Context context) {
        super(context);
        setAutoLinkMask(Linkify.WEB_URLS);
    }

    public ExpressionHttpTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAutoLinkMask(Linkify.WEB_URLS);
    }
}
