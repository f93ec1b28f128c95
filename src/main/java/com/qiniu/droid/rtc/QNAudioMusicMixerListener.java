package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 混音管理类状态的监听接口
 * 状态变化调用，参考{@link QNAudioMusicMixerState}
 */
public interface QNAudioMusicMixerListener {

    /**
     * 混音播放中回调
     *
     * @param currentTimeUs 混音播放进度
     */
    @CalledByNative
    void onMixing(long currentTimeUs);

    /**
     * 状态变化
     *
     * @param currentState 最新状态，详见 {@link QNAudioMusicMixerState}
     */
    @CalledByNative
    void onStateChanged(QNAudioMusicMixerState currentState);

    /**
     * 混音发生错误调用
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
