package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

import java.util.Map;

/**
 * 跨房间媒体转发结果回调
 */
public interface QNMediaRelayResultCallback {

    /**
     * 操作成功回调
     *
     * @param stateMap 各目标房间的转发状态，结构为 &lt;roomName, QNMediaRelayState&gt;
     */
    @CalledByNative
    void onResult(Map<String, QNMediaRelayState> stateMap);

    /**
     * 操作失败回调
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
