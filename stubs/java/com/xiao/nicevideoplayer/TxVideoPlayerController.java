// Stands in for NiceVideoPlayer's fork (com.xiao.nicevideoplayer.TxVideoPlayerController): a controller with the fork's completion listener.
package com.xiao.nicevideoplayer;

import android.content.Context;

public class TxVideoPlayerController extends NiceVideoPlayerController {

    private OnCompleteListener onCompleteListener;

    public TxVideoPlayerController(Context context) {
        super(context);
    }

    public void setOnCompleteListener(OnCompleteListener l) {
        onCompleteListener = l;
    }

    @Override
    protected void onPlayCompleted() {
        if (onCompleteListener != null) onCompleteListener.onComplete();
    }

    public interface OnCompleteListener {
        void onComplete();
    }
}
