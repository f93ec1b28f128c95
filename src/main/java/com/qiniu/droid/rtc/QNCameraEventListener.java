package com.qiniu.droid.rtc;

/**
 * 相机事件监听接口
 */
public interface QNCameraEventListener {

    /**
     * 相机出错回调
     *
     * @param errorCode    错误码，{@link QNErrorCode#ERROR_DEVICE_CAMERA} 或
     *                     {@link QNErrorCode#ERROR_DEVICE_CAMERA_EVICTED}
     * @param errorMessage 错误信息
     */
    void onError(int errorCode, String errorMessage);
}
