package com.bravotix.benben.utils.exoplayer

import android.content.Context
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.PlayerView

/**
 * ExoPlayer 的链式封装: createMySimpleExoPlayer(...).prepare(url).setRepeatMode(...).setPlayWhenReady(true)
 */
class SimpleExoPlayerHelper private constructor(private val context: Context, playerView: PlayerView) {

    enum class RepeatMode(val mode: Int) {
        REPEAT_MODE_OFF(Player.REPEAT_MODE_OFF),
        REPEAT_MODE_ONE(Player.REPEAT_MODE_ONE),
        REPEAT_MODE_ALL(Player.REPEAT_MODE_ALL)
    }

    private val player: SimpleExoPlayer = SimpleExoPlayer.Builder(context).build()

    init {
        playerView.player = player
    }

    fun prepare(url: String): SimpleExoPlayerHelper {
        player.setMediaItem(MediaItem.fromUri(VideoCacheProxy.getProxyUrl(context, url)))
        player.prepare()
        return this
    }

    fun setRepeatMode(repeatMode: RepeatMode): SimpleExoPlayerHelper {
        player.repeatMode = repeatMode.mode
        return this
    }

    fun setPlayWhenReady(playWhenReady: Boolean): SimpleExoPlayerHelper {
        player.playWhenReady = playWhenReady
        return this
    }

    fun pause() {
        player.pause()
    }

    fun release() {
        player.release()
    }

    companion object {
        @JvmStatic
        fun createMySimpleExoPlayer(context: Context, playerView: PlayerView): SimpleExoPlayerHelper {
            return SimpleExoPlayerHelper(context, playerView)
        }
    }
}
