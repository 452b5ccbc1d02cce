/*
 * Callback contract for a recording flow: start, display signals, elapsed-time updates and final
 * result.
 */
package com.bravotix.benben.utils.mp3;

public interface RecorderListener {
    void onRecorderStart();//开始录音回调
    void onShowVoice();
    void onShoCancle();
    void onHideVoiceGp();
    void onStop(String url, double time);
    void onRecording(double timeVoice);
}
