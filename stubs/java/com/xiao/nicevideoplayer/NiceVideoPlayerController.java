// Stands in for NiceVideoPlayer (com.xiao.nicevideoplayer.NiceVideoPlayerController): the overlay a NiceVideoPlayer reports playback end to.
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class NiceVideoPlayerController extends FrameLayout {

    public NiceVideoPlayerController(Context context) {
        super(context);
    }

    /** Playback ended, or could not go on. */
    protected abstract void onPlayCompleted();
}
