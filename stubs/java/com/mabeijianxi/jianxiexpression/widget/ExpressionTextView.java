// Stands in for jianxiexpression (com.mabeijianxi.jianxiexpression.widget.ExpressionTextView): a TextView showing emoji markup as text.
package com.mabeijianxi.jianxiexpression.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine;

public class ExpressionTextView extends TextView {

    public ExpressionTextView(Context context) {
        super(context);
    }

    public ExpressionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(ExpressionTransformEngine.toShow(text), type);
    }
}
