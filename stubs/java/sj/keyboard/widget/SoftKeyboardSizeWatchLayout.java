// Stands in for XhsEmoticonsKeyboard (sj.keyboard.widget.SoftKeyboardSizeWatchLayout): reports soft keyboard pop/close from the window's visible frame.
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class SoftKeyboardSizeWatchLayout extends RelativeLayout {

    private final List<OnResizeListener> listeners = new ArrayList<>();
    private boolean softPop;
    private int softHeight;

    public SoftKeyboardSizeWatchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnGlobalLayoutListener(this::checkKeyboard);
    }

    private void checkKeyboard() {
        int rootHeight = getRootView().getHeight();
        if (rootHeight == 0) return;
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int height = rootHeight - r.bottom;
        boolean pop = height > rootHeight / 4;
        if (pop && (!softPop || height != softHeight)) {
            softPop = true;
            softHeight = height;
            for (OnResizeListener l : new ArrayList<>(listeners)) l.OnSoftPop(height);
        } else if (!pop && softPop) {
            softPop = false;
            for (OnResizeListener l : new ArrayList<>(listeners)) l.OnSoftClose();
        }
    }

    public boolean isSoftKeyboardPop() {
        return softPop;
    }

    public void addOnResizeListener(OnResizeListener l) {
        listeners.add(l);
    }

    public interface OnResizeListener {
        void OnSoftPop(int height);

        void OnSoftClose();
    }
}
