// Stands in for jianxiexpression's fork (com.mabeijianxi.jianxiexpression.widget.ExpressionEditText): EditText reporting the back key.
package com.mabeijianxi.jianxiexpression.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.mabeijianxi.jianxiexpression.core.ExpressionTransformEngine;

public class ExpressionEditText extends EditText {

    private OnBackKeyClickListener onBackKeyClickListener;

    public ExpressionEditText(Context context) {
        super(context);
    }

    public ExpressionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(ExpressionTransformEngine.toShow(text), type);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && onBackKeyClickListener != null) {
            onBackKeyClickListener.onBackKeyClick();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnBackKeyClickListener(OnBackKeyClickListener l) {
        onBackKeyClickListener = l;
    }

    public interface OnBackKeyClickListener {
        void onBackKeyClick();
    }
}
