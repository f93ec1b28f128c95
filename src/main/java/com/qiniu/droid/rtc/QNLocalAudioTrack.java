package com.qiniu.droid.rtc;

public interface QNLocalAudioTrack extends QNLocalTrack {

    /**
     * No range is checked here; accepted values are left to the implementing class.
     */
    void setVolume(double volume);

    /**
     * 获取麦克风实时音量等级
     *
     * @return 音量等级
     */
    float getVolumeLevel();

    /**
     * 设置音频数据监听回调，将采集的音频数据返回给开发者处理。
     *
     * @param listener 音频数据监听回调
     */
    void setAudioFrameListener(QNAudioFrameListener listener);
}
