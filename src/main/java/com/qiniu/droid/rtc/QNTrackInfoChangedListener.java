package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 远端视频属性变化监听
 */
public interface QNTrackInfoChangedListener {

    /**
     * 当视频属性发生变化时回调
     *
     * @param profile 视频属性
     */
    @CalledByNative
    default void onVideoProfileChanged(QNTrackProfile profile) {
    }

    /**
     * 远端音/视频静音状态发生变化时回调
     *
     * @param muted 是否静音
     */
    @CalledByNative
    default void onMuteStateChanged(boolean muted) {
    }
}
