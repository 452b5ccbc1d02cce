/*
 * Each timer tick switches to the UI thread and calls getVideoProgress() on the activity.
 */
package com.bravotix.benben.ui.video

import java.util.TimerTask

/**
 * 定时在主线程检查播放进度，超过选取的结束时间就回到开始处
 */
class TimerTaskImp(private val activity: VideoCutActivity) : TimerTask() {
    override fun run() {
        activity.runOnUiThread { activity.getVideoProgress() }
    }
}
