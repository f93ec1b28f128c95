package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Callbacks invoked from native code. Every event carries the stream ID, so one listener can serve
 * several streams.
 */
public interface QNLiveStreamingListener {

    /**
     * 创建 LiveStreaming 成功的回调
     *
     * @param streamID
     */
    @CalledByNative
    void onStarted(String streamID);

    /**
     * 关闭 LiveStreaming 成功的回调
     *
     * @param streamID
     */
    @CalledByNative
    void onStopped(String streamID);

    /**
     * 更新混流成功的回调
     *
     * @param streamID
     */
    @CalledByNative
    void onTranscodingTracksUpdated(String streamID);

    /**
     * 发生错误的回调
     *
     * @param streamID
     * @param error
     */
    @CalledByNative
    void onError(String streamID, QNLiveStreamingErrorInfo error);
}
