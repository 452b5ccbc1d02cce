/*
 * A dialog that inflates a given layout and forwards clicks on chosen child views to one listener.
 * The constructor only stores the layout and ids; onCreate sets the content and attaches the click
 * handler. onClick passes both the dialog and the clicked view, so one listener can tell the items
 * apart and dismiss the dialog.
 */
package com.bravotix.benben.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.LayoutRes;
import androidx.annotation.StyleRes;

import com.bravotix.benben.R;

/**
 * 对话框基类：设置布局，监听的控件点击通过 OnBaseDialogItemClickListener 回调
 */
public class BaseDialog extends Dialog implements View.OnClickListener {
    private final int layoutResID;
    /**
     * View ids inside the layout whose clicks are forwarded; may be null.
     */
    private final int[] listenedItems;
    private OnBaseDialogItemClickListener listener;
    /** the context it was made with (an Activity): subclasses read it as `context` */
    protected Context context;

    public BaseDialog(Context context, @LayoutRes int layoutResID, int[] listenedItems) {
        // Uses the app's dialog_custom_translation style as the theme.
        this(context, R.style.dialog_custom_translation, layoutResID, listenedItems);
    }

    public BaseDialog(Context context, @StyleRes int theme, @LayoutRes int layoutResID, int[] listenedItems) {
        super(context, theme);
        this.context = context;
        this.layoutResID = layoutResID;
        this.listenedItems = listenedItems;
    }

    /**
     * Ids not found in the layout are skipped, so a shared id list can include views that only
     * some layouts contain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layoutResID);
        if (listenedItems != null) {
            for (int id : listenedItems) {
                View v = findViewById(id);
                if (v != null) v.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The listener is read at click time, so it can be set before or after the dialog is
        // shown; with none set, clicks do nothing.
        if (listener != null) listener.onItemClick(this, view);
    }

    public void setOnBaseDialogItemClickListener(OnBaseDialogItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnBaseDialogItemClickListener {
        void onItemClick(BaseDialog dialog, View view);
    }
}
