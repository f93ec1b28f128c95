package com.qiniu.droid.rtc;

/**
 * 自定义音频轨道，由开发者导入音频数据
 */
public interface QNCustomAudioTrack extends QNLocalAudioTrack {

    /**
     * 导入一帧音频数据
     *
     * @param frame 音频帧
     */
    void pushAudioFrame(QNAudioFrame frame);
}
