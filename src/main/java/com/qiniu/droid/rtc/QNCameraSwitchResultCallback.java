package com.qiniu.droid.rtc;

/**
 * 切换摄像头的结果回调
 */
public interface QNCameraSwitchResultCallback {

    /**
     * 切换成功回调
     *
     * @param isFrontCamera 切换后是否为前置摄像头
     */
    void onResult(boolean isFrontCamera);

    /**
     * 切换失败回调
     *
     * @param errorMessage 错误信息
     */
    void onError(String errorMessage);
}
