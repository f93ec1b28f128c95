package com.qiniu.droid.rtc;

/**
 * 本地视频轨道
 */
public interface QNLocalVideoTrack extends QNLocalTrack {

    /**
     * 设置本地预览窗口，传 null 停止预览
     *
     * @param renderView 渲染窗口
     */
    void play(QNRenderView renderView);

    /**
     * 发送 SEI 数据
     *
     * @param sei      SEI 内容
     * @param distance 重复发送的帧数
     */
    void sendSEI(String sei, int distance);

    /**
     * 发送带 UUID 的 SEI 数据
     *
     * @param sei      SEI 内容
     * @param uuid     SEI 的 UUID
     * @param distance 重复发送的帧数
     */
    void sendSEI(String sei, byte[] uuid, int distance);

    /**
     * 设置视频帧回调
     *
     * @param listener 视频帧回调
     */
    void setVideoFrameListener(QNVideoFrameListener listener);
}
