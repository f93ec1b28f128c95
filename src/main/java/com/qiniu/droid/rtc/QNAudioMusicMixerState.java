/*
 * Playback states of the music mixer; native code turns its integer into a constant by declaration
 * order.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 混音管理类当前状态
 */
public enum QNAudioMusicMixerState {
    /**
     * 初始状态
     */
    IDLE,
    /**
     * 混音中
     */
    MIXING,
    /**
     * 暂停混音
     */
    PAUSED,
    /**
     * 停止混音
     */
    STOPPED,
    /**
     * 完成播放混音的状态
     */
    COMPLETED;

    /**
     * The index is the ordinal, so reordering the constants changes the mapping; an index out of
     * range throws ArrayIndexOutOfBoundsException.
     */
    @CalledByNative("QNAudioMusicMixerState")
    static QNAudioMusicMixerState fromNativeIndex(int nativeIndex) {
        return values()[nativeIndex];
    }

}
