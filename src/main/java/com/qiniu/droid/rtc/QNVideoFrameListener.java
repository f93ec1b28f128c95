package com.qiniu.droid.rtc;

/**
 * 视频帧回调接口，用于获取本地采集或远端解码后的视频帧
 */
public interface QNVideoFrameListener {

    /**
     * 视频帧回调，在采集或渲染线程中调用
     *
     * @param frame 视频帧，NV21 数据或纹理
     */
    void onVideoFrameAvailable(QNVideoFrame frame);
}
