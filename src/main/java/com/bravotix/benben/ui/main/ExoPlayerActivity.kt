/*
 * Plays one video in a loop from the URL in the "data" extra and closes at once if the extra is
 * missing. The URL is normalised against two known prefixes before playback starts in initView.
 * Playback pauses in onPause and the player is released in onDestroy.
 */
package com.bravotix.benben.ui.main

import android.widget.ImageView
import com.google.android.exoplayer2.ui.PlayerView
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.model.API
import com.bravotix.benben.utils.exoplayer.SimpleExoPlayerHelper

class ExoPlayerActivity : BaseActivity() {
    var exoPlayerHelper: SimpleExoPlayerHelper? = null
    override fun getLayoutId(): Int {
        return R.layout.activity_exoplayer
    }

    /**
     * Defaults to the picture prefix and switches to the AI prefix only when the data contains it.
     */
    var preStr=API.PIC_PREFIX
    override fun initView() {
        var data = intent.getStringExtra("data")
        if (data == null) {
            finish()
            return
        }
        // The prefix is removed and then added back, so a bare path gets the default prefix and a
        // full URL is not prefixed twice.
        if (data.contains(preStr)){
            data=data.replace(preStr,"")
        }else  if(data.contains(API.PIC_PREFIX_AI)){
            preStr=API.PIC_PREFIX_AI
            data=data.replace(preStr,"")
        }
        exoPlayerHelper = SimpleExoPlayerHelper.createMySimpleExoPlayer(mContext, findViewById<PlayerView>(R.id.exop_view))
            .prepare(preStr + data)
            .setRepeatMode(SimpleExoPlayerHelper.RepeatMode.REPEAT_MODE_ONE)
            .setPlayWhenReady(true)
    }

    override fun initData() {

    }

    override fun initEvent() {
        findViewById<ImageView>(R.id.exop_close).setOnClickListener {
            finish()
        }

    }

    override fun onPause() {
        super.onPause()
        exoPlayerHelper?.pause()
    }

    override fun onDestroy() {
        exoPlayerHelper?.release()

        super.onDestroy()
    }

    override fun finish() {
        // Every close reports result code 0, the platform's cancelled code.
        setResult(0)
        super.finish()
    }
}
