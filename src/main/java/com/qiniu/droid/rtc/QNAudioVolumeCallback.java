package com.qiniu.droid.rtc;

/**
 * 用于回调音频的音量大小
 */
public interface QNAudioVolumeCallback {
    /**
     * 音量变化回调
     *
     * @param track  音频 Track
     * @param volume 音量
     */
    void onVolumeChanged(QNTrack track, double volume);
}
