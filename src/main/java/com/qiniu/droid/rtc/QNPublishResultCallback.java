package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 发布结果回调
 */
public interface QNPublishResultCallback {

    /**
     * 发布成功回调
     */
    @CalledByNative
    void onPublished();

    /**
     * 发布失败回调
     *
     * @param errorCode    错误码
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
