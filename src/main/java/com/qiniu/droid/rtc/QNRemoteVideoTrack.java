package com.qiniu.droid.rtc;

/**
 * 远端视频轨道
 */
public interface QNRemoteVideoTrack extends QNRemoteTrack {

    /**
     * 设置远端视频渲染窗口，传 null 停止渲染
     *
     * @param renderView 渲染窗口
     */
    void play(QNRenderView renderView);

    /**
     * 切换订阅的视频档位（需远端开启多流）
     *
     * @param profile 视频档位
     */
    void setProfile(QNTrackProfile profile);

    /**
     * 远端是否开启了多流
     */
    boolean isMultiProfileEnabled();

    /**
     * 设置视频帧回调
     *
     * @param listener 视频帧回调
     */
    void setVideoFrameListener(QNVideoFrameListener listener);
}
