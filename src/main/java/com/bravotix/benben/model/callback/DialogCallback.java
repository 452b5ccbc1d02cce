/*
 * Builds the progress dialog once in the constructor, with an optional message, and ties it to the
 * request: it is shown in onStart and dismissed in onFinish.
 */
package com.bravotix.benben.model.callback;

import android.app.Activity;

import com.bravotix.benben.widget.dialog.QzProgressDialog;
import com.lzy.okgo.request.base.Request;

/**
 * 请求期间显示进度框, 没有传入activity时不显示
 */
public abstract class DialogCallback<T> extends JsonCallback<T> {
    private Activity activity;
    private QzProgressDialog dialog;

    public DialogCallback() {
    }

    public DialogCallback(Activity activity) {
        this(activity, null);
    }

    public DialogCallback(Activity activity, String message) {
        this.activity = activity;
        if (activity != null) {
            dialog = new QzProgressDialog(activity);
            if (message != null) dialog.setMessage(message);
        }
    }

    @Override
    public void onStart(Request<T, ? extends Request> request) {
        // Does not show over a finishing activity, and does not show a second time if the same
        // callback starts again.
        if (dialog != null && !activity.isFinishing() && !dialog.isShowing()) {
            dialog.show();
        }
    }

    @Override
    public void onFinish() {
        // Dismisses only a dialog that is showing, so onFinish also works when onStart never
        // showed it.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
