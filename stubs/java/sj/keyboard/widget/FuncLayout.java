// Stands in for XhsEmoticonsKeyboard (sj.keyboard.widget.FuncLayout): function panels keyed by int, shown in the soft keyboard's place.
package sj.keyboard.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import sj.keyboard.utils.EmoticonsKeyboardUtils;

public class FuncLayout extends LinearLayout {

    private final SparseArray<View> funcViews = new SparseArray<>();
    private int currentFuncKey = Integer.MIN_VALUE;
    private int height;
    private OnFuncChangeListener listener;

    public FuncLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setVisibility(GONE); // shown only with a panel or the soft keyboard
        height = (int) (260 * context.getResources().getDisplayMetrics().density);
    }

    public void addFuncView(int key, View view) {
        if (funcViews.get(key) != null) return;
        funcViews.put(key, view);
        view.setVisibility(GONE);
        addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void toggleFuncView(int key, boolean isSoftKeyboardPop, EditText editText) {
        if (currentFuncKey == key) {
            showFunc(Integer.MIN_VALUE);
            EmoticonsKeyboardUtils.openSoftKeyboard(editText);
        } else {
            if (isSoftKeyboardPop) EmoticonsKeyboardUtils.closeSoftKeyboard(editText);
            showFunc(key);
        }
    }

    private void showFunc(int key) {
        for (int i = 0; i < funcViews.size(); i++) {
            funcViews.valueAt(i).setVisibility(funcViews.keyAt(i) == key ? VISIBLE : GONE);
        }
        setVisibility(true);
        currentFuncKey = key;
        if (listener != null) listener.onFuncChange(key);
    }

    public void hideAllFuncView() {
        for (int i = 0; i < funcViews.size(); i++) funcViews.valueAt(i).setVisibility(GONE);
        currentFuncKey = Integer.MIN_VALUE;
        setVisibility(false);
    }

    public int getCurrentFuncKey() {
        return currentFuncKey;
    }

    public boolean isOnlyShowSoftKeyboard() {
        return currentFuncKey == Integer.MIN_VALUE;
    }

    public void updateHeight(int height) {
        this.height = height;
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null && lp.height != height) {
            lp.height = height;
            setLayoutParams(lp);
        }
    }

    public void setVisibility(boolean visible) {
        if (visible) updateHeight(height);
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnFuncChangeListener(OnFuncChangeListener l) {
        listener = l;
    }

    public interface OnFuncChangeListener {
        void onFuncChange(int key);
    }
}
