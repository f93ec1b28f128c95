package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 网络质量回调
 */
public interface QNNetworkQualityListener {

    /**
     * 用户网络质量通知
     *
     * @param userID  用户 ID
     * @param quality 网络质量
     */
    @CalledByNative
    void onNetworkQualityNotified(String userID, QNNetworkQuality quality);
}
