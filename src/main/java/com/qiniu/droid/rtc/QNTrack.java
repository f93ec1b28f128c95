package com.qiniu.droid.rtc;

/**
 * 音视频轨道基础接口
 */
public interface QNTrack {

    /**
     * 获取轨道 ID
     */
    String getTrackID();

    /**
     * 获取轨道所属用户 ID
     */
    String getUserID();

    /**
     * 获取轨道 tag
     */
    String getTag();

    /**
     * 是否为音频轨道
     */
    boolean isAudio();

    /**
     * 是否为视频轨道
     */
    boolean isVideo();

    /**
     * 是否处于静音（关闭）状态
     */
    boolean isMuted();
}
