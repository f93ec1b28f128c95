package com.qiniu.droid.rtc;

/**
 * 远端音频轨道
 */
public interface QNRemoteAudioTrack extends QNRemoteTrack {

    /**
     * 设置远端音频播放音量
     *
     * @param volume 音量
     */
    void setVolume(double volume);

    /**
     * 获取远端音频实时音量等级
     *
     * @return 音量等级
     */
    float getVolumeLevel();

    /**
     * 设置远端音频数据回调
     *
     * @param listener 音频数据回调
     */
    void setAudioFrameListener(QNAudioFrameListener listener);
}
