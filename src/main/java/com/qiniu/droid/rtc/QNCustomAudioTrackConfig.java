/*
 * Settings for a custom audio track: a tag and an encoding quality, which native code reads
 * through the annotated getters. The setter returns this for chaining.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 自定义音频轨道参数设置，用于设置 tag 和音频编码质量
 */
public class QNCustomAudioTrackConfig {

    private String mTag;
    /**
     * Each config starts with the STANDARD preset until setAudioQuality replaces it.
     */
    private QNAudioQuality mAudioQuality = QNAudioQualityPreset.STANDARD;

    /**
     * 构造函数，使用默认 tag
     */
    public QNCustomAudioTrackConfig() {
        // The no-argument form uses the empty string as its tag.
        this("");
    }

    /**
     * 构造函数
     *
     * @param tag 设置音频轨道的 tag，方便后续区别
     */
    public QNCustomAudioTrackConfig(String tag) {
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public QNAudioQuality getAudioQuality() {
        return mAudioQuality;
    }

    /**
     * 设置音频编码质量
     *
     * @param audioQuality 音频编码质量
     * @return 当前配置对象
     */
    public QNCustomAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        // There is no null check, so a null quality reaches native code through getAudioQuality.
        mAudioQuality = audioQuality;
        return this;
    }
}
