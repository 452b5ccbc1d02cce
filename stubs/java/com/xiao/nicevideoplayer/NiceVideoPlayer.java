// Stands in for NiceVideoPlayer (com.xiao.nicevideoplayer.NiceVideoPlayer): a FrameLayout that plays a url/path through android.media.MediaPlayer (sound only; no video surface).
package com.xiao.nicevideoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import java.util.Map;

public class NiceVideoPlayer extends FrameLayout {

    private String url;
    private Map<String, String> headers;
    private MediaPlayer player;
    private NiceVideoPlayerController controller;

    public NiceVideoPlayer(Context context) {
        super(context);
    }

    public NiceVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setUp(String url, Map<String, String> headers) {
        this.url = url;
        this.headers = headers;
    }

    public void setController(NiceVideoPlayerController controller) {
        if (this.controller != null) removeView(this.controller);
        this.controller = controller;
        addView(controller, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void start() {
        if (player != null || url == null) return;
        final MediaPlayer mp = new MediaPlayer();
        player = mp;
        mp.setOnPreparedListener(MediaPlayer::start);
        mp.setOnCompletionListener(m -> finished());
        // NiceVideoPlayer reports a playback error to its controller as a separate error state;
        // here an error releases the player and reaches the controller only as onPlayCompleted,
        // the same call a normal end makes.
        mp.setOnErrorListener((m, what, extra) -> {
            Log.w("NiceVideoPlayer", "play error " + what + "/" + extra + ": " + url);
            finished();
            return true;
        });
        try {
            mp.setDataSource(getContext(), Uri.parse(url), headers);
            mp.prepareAsync();
        } catch (Exception e) {
            Log.w("NiceVideoPlayer", "cannot play " + url, e);
            finished();
        }
    }

    private void finished() {
        release();
        if (controller != null) controller.onPlayCompleted();
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
