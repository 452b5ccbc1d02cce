package com.bravotix.benben.utils.mp3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bravotix.benben.utils.FileUtils;
import com.czt.mp3recorder.MP3Recorder;

import java.io.File;
import java.io.IOException;

/**
 * 录音工具: 开始/结束/取消, 回调都在主线程
 */
public class Mp3RecorderUtils {
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static MP3Recorder recorder;
    private static File audioFile;
    private static RecorderCallback callback;

    private static final Runnable volumeTask = new Runnable() {
        @Override
        public void run() {
            if (recorder != null && recorder.isRecording()) {
                if (callback != null) callback.onRecording(recorder.getVolume());
                handler.postDelayed(this, 100);
            }
        }
    };

    public static void startRecording(Context context, RecorderCallback cb) {
        if (recorder != null) cancleRecording();
        callback = cb;
        audioFile = new File(FileUtils.getChatFilePath(context) + System.currentTimeMillis() + ".mp3");
        recorder = new MP3Recorder(audioFile);
        try {
            recorder.start();
        } catch (IOException e) {
            e.printStackTrace();
            recorder = null;
            audioFile.delete();
            if (cb != null) cb.onReset();
            return;
        }
        if (cb != null) cb.onStart();
        handler.postDelayed(volumeTask, 100);
    }

    public static void stopRecording() {
        if (recorder == null) return;
        handler.removeCallbacks(volumeTask);
        recorder.stop();
        double length = recorder.getDuration();
        recorder = null;
        if (callback != null) callback.onStop(audioFile.getAbsolutePath(), length);
    }

    public static void cancleRecording() {
        if (recorder == null) return;
        handler.removeCallbacks(volumeTask);
        recorder.stop();
        recorder = null;
        audioFile.delete();
        if (callback != null) callback.onReset();
    }

    public interface RecorderCallback {
        void onStart();

        void onRecording(double power);

        //audioLength 录音时长(秒)
        void onStop(String filePath, double audioLength);

        void onReset();
    }
}
