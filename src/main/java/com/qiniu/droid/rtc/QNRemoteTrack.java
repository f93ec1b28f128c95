package com.qiniu.droid.rtc;

/**
 * 远端音视频轨道
 */
public interface QNRemoteTrack extends QNTrack {

    /**
     * 是否已订阅
     */
    boolean isSubscribed();

    /**
     * 设置远端轨道属性变化监听
     *
     * @param listener 轨道属性变化监听
     */
    void setTrackInfoChangedListener(QNTrackInfoChangedListener listener);
}
