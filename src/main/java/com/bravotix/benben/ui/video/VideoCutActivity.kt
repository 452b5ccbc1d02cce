/*
 * Lets the user choose a time range of the video named by the PATH extra, cuts that range into a
 * new MP4 and returns its path as the activity result. When the VideoView is prepared, a pool
 * thread pulls one thumbnail every skipTime seconds with MediaMetadataRetriever and passes each to
 * callback, which posts it into the horizontal frame strip. The range lives in mMinTime and
 * mMaxTime in milliseconds. Both the range seek bar and scrolling the strip rewrite them, adding
 * the time offset of the first visible thumbnail, and then seek playback back to mMinTime. A Timer
 * task runs every 100 ms, getVideoProgress loops playback inside the range, and trimVideo hands
 * the range to EpEditor.
 */
package com.bravotix.benben.ui.video

import VideoHandle.EpEditor
import VideoHandle.EpVideo
import VideoHandle.OnEditorListener
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bravotix.benben.R
import com.bravotix.benben.base.BaseActivity
import com.bravotix.benben.utils.TipsUtil
import com.bravotix.benben.widget.seekbar.RangeSeekBarView
import com.bravotix.benben.widget.seekbar.Utils
import kotlinx.android.synthetic.main.activity_video_cut.*
import java.io.File
import java.util.Timer

class VideoCutActivity : BaseActivity() {
    companion object {
        /**
         * Seconds. It sets the default end of the range (120000 ms) and, divided by skipTime, how
         * many thumbnails fit across the seek bar.
         */
        const val MAX_TIME = 120
        var TAG = VideoCutActivity::class.java.name
        /**
         * Intent extra keys: PATH names the source video read in initView, and RESULT_PATH carries
         * the trimmed file back with RESULT_OK.
         */
        const val RESULT_PATH = "result_path"
        const val PATH = "path"
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_video_cut
    }

    /**
     * 缓存文件根路径
     */
    private val mCacheRootPath: String by lazy {
        // Computed on first use, giving the videoCut folder under external storage, with a
        // trailing separator so file names can be appended directly.
        Environment.getExternalStorageDirectory().path + File.separator + "videoCut" + File.separator
    }

    /**
     * Start of the selection in milliseconds of the whole video, so it already includes the
     * strip's scroll offset.
     */
    private var mMinTime: Long = 0
    private var loadingDialog: ProgressDialog? = null
    private val mAdapter: FramesAdapter by lazy {
        FramesAdapter(null)
    }
    /**
     * Called on the pool thread from setFrameAtTime with a fresh copy of each batch and the
     * spacing in milliseconds. The handler set in initData ignores the spacing and only posts the
     * bitmaps to the strip.
     */
    var callback: ((list: ArrayList<Bitmap>, interval: Int) -> Unit)? = null
    /**
     * While true, strip scrolling still updates the range but does not seek the video.
     */
    private var loading = false
    private var vpath: String? = null
    private lateinit var uri: Uri
    private var outDir: String = ""
    private var mMaxTime: Long = MAX_TIME * 1000L // 选取的结束时间 单位毫秒

    // 取帧间隔 单位秒
    private var skipTime = 5
    private var mHeight = 0
    private var mWidth = 0
    private var timer: Timer? = null
    private var timerTaskImp: TimerTaskImp? = null
    /**
     * Each thumbnail covers skipTime seconds, so this index becomes an offset of mFirstPosition *
     * skipTime * 1000 ms on both range ends.
     */
    private var mFirstPosition = 0
    private var mFrames = 0
    private var mp: MediaPlayer? = null

    override fun initView() {
        // Provisional thumbnail size. mWidth is replaced once the seek bar has been laid out.
        mWidth = Utils.dp2px(mContext, 35f)
        mHeight = Utils.dp2px(mContext, 50f)
        val extraString = intent.getStringExtra(PATH)
        vpath = extraString
        // Nothing can be shown without a source, so the screen closes before any view is wired up.
        if (TextUtils.isEmpty(vpath)) {
            finish()
            return
        }
        loadingDialog = ProgressDialog(this)
        loadingDialog?.setMessage("正在加载视频")
        uri = Uri.parse(extraString)
        outDir = mCacheRootPath + Utils.getFileName(vpath)
        cutvideo_seekbar?.let {
            // post runs after layout, so the width is known. With 120 s at 5 s per thumbnail, 24
            // thumbnails span the bar: a 960 px bar gives 40 px each.
            it.post {
                //该方法得到view的宽度
                mWidth = cutvideo_seekbar!!.width / (MAX_TIME / skipTime)
                mAdapter.setItemWidth(mWidth)
            }
        }
        cutvideo_ok?.setOnClickListener {
            trimVideo()
        }
        initFramesList()
    }

    override fun initData() {
        // The post moves adapter updates onto the UI thread, because the callback runs on the pool
        // thread.
        callback = { list: ArrayList<Bitmap>, interval: Int ->
            cutvideo_ry.post {
                mAdapter.addData(list)
            }
        }
        // initView has already finished the screen when no path was given.
        if (TextUtils.isEmpty(vpath)) return
        initVideo();
    }

    override fun initEvent() {
        cutvideo_close.setOnClickListener {
           finish()
        }
    }

    private fun initVideo() {
        cutvideo_videov?.setVideoURI(uri)
        cutvideo_videov?.requestFocus()
        // Playback and the timer start at once. The seek bar and the frame extraction wait for the
        // prepared callback below, when the duration is known.
        cutvideo_videov?.start()
        startTimer()
        cutvideo_videov?.setOnPreparedListener { mediaPlayer ->
            mp = mediaPlayer
            initSeekBar()
            analysisVideo()

        }
    }

    private fun initFramesList() {
        cutvideo_ry?.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        cutvideo_ry?.adapter = mAdapter
        cutvideo_ry?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val layoutManager = recyclerView.layoutManager
                layoutManager as LinearLayoutManager
                //第一个可见view的位置，即为起始位置
                mFirstPosition = layoutManager.findFirstVisibleItemPosition()
                Log.i("videoCut", "$TAG mFirstPosition = $mFirstPosition")
                // Example: first visible item 3 and a bar minimum of 2000 give 2000 + 3 * 5000 =
                // 17000 ms.
                mMinTime =
                    cutvideo_seekbar!!.selectedMinValue + mFirstPosition * 1000 * skipTime
                mMaxTime =
                    cutvideo_seekbar!!.selectedMaxValue + mFirstPosition * 1000 * skipTime
                cutvideo_seekbar?.setStartEndTime(mMinTime, mMaxTime)
                cutvideo_seekbar?.invalidate()
                // Skips seeking while thumbnails are still being added, since adding them can also
                // trigger scroll callbacks.
                if (loading) {
                    return
                }
                reStartVideo()
            }
        })
    }

    /**
     * 定时获取视频进度
     */
    private fun startTimer() {
        // The null check stops a second call from starting another timer. The task runs
        // immediately and then every 100 ms.
        if (timer == null) {
            timer = Timer()
            timerTaskImp = TimerTaskImp(this)
            timer!!.schedule(timerTaskImp, 0, 100)
        }
    }

    private fun initSeekBar() {
        // Before any drag or scroll, the range is 0 to 120000 ms.
        cutvideo_seekbar?.selectedMinValue = mMinTime
        cutvideo_seekbar?.selectedMaxValue = mMaxTime
        cutvideo_seekbar?.setStartEndTime(mMinTime, mMaxTime)
        cutvideo_seekbar?.isNotifyWhileDragging = true
        cutvideo_seekbar?.setOnRangeSeekBarChangeListener(object : RangeSeekBarView.OnRangeSeekBarChangeListener {
            override fun onRangeSeekBarValuesChanged(
                bar: RangeSeekBarView,
                minValue: Long,
                maxValue: Long,
                action: Int,
                isMin: Boolean,
                pressedThumb: RangeSeekBarView.Thumb
            ) {
                Log.i("videoCut", TAG + " mMinTime = " + minValue + " mMaxTime = " + maxValue)
                // Bar values are relative to the visible part of the strip, so the same scroll
                // offset as in onScrolled is added.
                mMinTime = minValue + mFirstPosition * 1000 * skipTime
                mMaxTime = maxValue + mFirstPosition * 1000 * skipTime
                cutvideo_seekbar?.setStartEndTime(mMinTime, mMaxTime)
                reStartVideo()
            }
        })
    }

    private fun analysisVideo() {
        // Whole seconds only, used for logging. A 23500 ms video gives 23.
        mFrames = cutvideo_videov!!.duration / 1000
        Log.i("videoCut", "$TAG mFrames = $mFrames")
        if (!File(outDir).exists()) {
            File(outDir).mkdirs()
        }
        // Decoding frames is slow, so it runs on the pool thread to keep the UI responsive.
        ThreadPoolManager.getInstance()?.executeTask {
            setFrameAtTime()
        }
    }

    /**
     * 均分定帧截图
     */
    private fun setFrameAtTime() {
        val list = ArrayList<Bitmap>()
        try {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            mediaMetadataRetriever.setDataSource(mContext, uri)

            // 取得视频的长度(单位为毫秒)
            val videoLengthInMs =
                mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
            // 每帧间隔(单位为毫秒)
            val frameInterval = skipTime * 1000

            // 一共取的帧数
            val numThumbs = if (videoLengthInMs < frameInterval) 1L else videoLengthInMs / frameInterval
            // 取帧的间隔时间
            val intervals = videoLengthInMs / numThumbs
            loading = true
            Log.i("videoCut", "--------startFrame-----videoLengthInMs:$videoLengthInMs---numThumbs:$numThumbs")
            for (i in 0 until numThumbs) {
                // getFrameAtTime takes microseconds, hence the extra * 1000; CLOSEST_SYNC returns
                // the nearest key frame, not the exact time.
                // A frame that cannot be decoded is skipped.
                val frameAtTime: Bitmap = mediaMetadataRetriever.getFrameAtTime(
                    i * intervals * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC
                ) ?: continue
                // If scaling fails, the full-size frame is shown instead.
                val bm: Bitmap = try {
                    Bitmap.createScaledBitmap(frameAtTime, mWidth, mHeight, false)
                } catch (e: Exception) {
                    e.printStackTrace()
                    frameAtTime
                }

                list.add(bm)
                // With a batch size of one, each thumbnail is handed over as soon as it is
                // decoded. A copy is passed because the list is cleared right after.
                if (list.size == 1) {
                    callback?.invoke(ArrayList(list), intervals.toInt())
                    list.clear()
                }
            }
            if (list.size > 0) {
                callback?.invoke(ArrayList(list), intervals.toInt())
                list.clear()
            }
            mediaMetadataRetriever.release()
            loading = false
            Log.i("videoCut", "--------startFrame----release")
        } catch (ex: Throwable) {
            // A video that cannot be read, or has no duration, gives no frames; release() is skipped
            // on that path.
            ex.printStackTrace()
            loading = false
        }
    }

    private fun reStartVideo() {
        try {
            // From API 26 the player can seek to the exact frame in milliseconds as a long.
            // Otherwise VideoView.seekTo takes an int.
            if (mp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mp!!.seekTo(mMinTime, MediaPlayer.SEEK_CLOSEST)
            } else {
                cutvideo_videov!!.seekTo(mMinTime.toInt())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getVideoProgress() {
        try {
            val currentPosition = cutvideo_videov?.currentPosition
            Log.d("yanjin", "currentPosition = $currentPosition mMaxTime = $mMaxTime")
            // Once playback reaches the end of the range, it jumps back to the start, so the
            // preview loops. If the view is gone, the !! throws and the catch absorbs it.
            if (currentPosition!! >= mMaxTime) {
                reStartVideo()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun trimVideo() {
        // The output sits next to outDir, not inside it, so the cleanup in onDestroy leaves the
        // result file in place.
        val outfile = mCacheRootPath + Utils.getFileName(vpath) + "_trim.mp4"
        val epVideo = EpVideo(vpath)
        val outputOption = EpEditor.OutputOption(outfile)
        outputOption.frameRate = 20 //输出视频帧率
        outputOption.bitRate = 1 //输出视频码率
        // Both values are in seconds, as a start and a length. Example: a range of 17000 to 47000
        // ms gives clip(17.0, 30.0).
        epVideo.clip((mMinTime / 1000f), (mMaxTime / 1000f - mMinTime / 1000f)) //裁剪片段
        EpEditor.exec(epVideo, outputOption, object : OnEditorListener {
            override fun onSuccess() {
                Log.i("videoCut", "----onSuccess")
                // Editor callbacks may arrive off the UI thread, so every view change is posted to
                // the progress view.
                cutvideo_progress_gp?.post() {
                    cutvideo_progress_gp?.visibility = View.GONE
                    TipsUtil.showToast(mContext, "裁剪完成")
                    val intent = Intent()
                    intent.putExtra(RESULT_PATH, outfile)
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }

            override fun onFailure() {
                cutvideo_progress_gp?.post() {
                    cutvideo_progress_gp?.visibility = View.GONE
                    TipsUtil.showToast(mContext, "裁剪失败")
                    finish()
                }
                Log.i("videoCut", "----onFailure")
            }

            override fun onProgress(progress: Float) {
                cutvideo_progress_gp?.post() {
                    // Converts a 0–1 fraction to a percent capped at 100. For example, 0.437
                    // becomes 43.
                    var pro = (progress * 100).toInt()
                    pro = if (pro > 100) 100 else pro
                    cutvideo_progress_gp?.visibility = View.VISIBLE
                    cutvideo_progress?.SetCurrent(pro)
                }
                Log.i("videoCut", "----onProgress:$progress")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is stopped so the periodic task no longer touches the closing screen.
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        if (timerTaskImp != null) {
            timerTaskImp!!.cancel()
            timerTaskImp = null
        }
        // Deletes only the top-level files of outDir, on the pool thread.
        ThreadPoolManager.getInstance()?.executeTask {
            // The folder is missing when no path was given or the video was never prepared, and
            // then there is nothing to delete.
            val files = File(outDir).listFiles() ?: return@executeTask
            for (file in files) {
                if (file.exists()) {
                    file.delete()
                }
            }
        }
    }

}
