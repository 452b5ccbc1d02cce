// Stands in for XhsEmoticonsKeyboard (sj.keyboard.widget.AutoHeightLayout): hands the soft keyboard height to its subclass.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;

public abstract class AutoHeightLayout extends SoftKeyboardSizeWatchLayout implements SoftKeyboardSizeWatchLayout.OnResizeListener {

    private int softKeyboardHeight;

    public AutoHeightLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        addOnResizeListener(this);
    }

    @Override
    public void OnSoftPop(int height) {
        if (height != softKeyboardHeight) {
            softKeyboardHeight = height;
            onSoftKeyboardHeightChanged(height);
        }
    }

    @Override
    public void OnSoftClose() {
    }

    public abstract void onSoftKeyboardHeightChanged(int height);
}
