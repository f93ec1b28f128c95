package com.qiniu.droid.rtc;

/**
 * 本地音视频轨道
 */
public interface QNLocalTrack extends QNTrack {

    /**
     * 设置是否静音（关闭）本地轨道
     *
     * @param muted 是否静音
     */
    void setMuted(boolean muted);
}
