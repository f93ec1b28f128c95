package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 录制流的音频编码设置，定义音频流的各种参数。<br>
 * 无特殊需求的情况下建议使用 {@link QNAudioQualityPreset#STANDARD}
 */
public class QNAudioQuality {

    /**
     * All fields are final, so a quality object never changes after construction.
     */
    private final int mSampleRate;
    private final int mBitsPerSample;
    private final int mChannelCount;
    private final int mBitrate;

    /**
     * 构造函数
     *
     * @param sampleRate    采样率 (单位 Hz)
     * @param channelCount  PCM 编码通道数
     * @param bitsPerSample PCM 编码采样位数
     * @param bitrate       编码比特率，单位 kbps
     */
    public QNAudioQuality(int sampleRate, int channelCount, int bitsPerSample, int bitrate) {
        mSampleRate = sampleRate;
        mChannelCount = channelCount;
        mBitsPerSample = bitsPerSample;
        mBitrate = bitrate;
    }

    /**
     * Native code reads the values through these getters, so their names and signatures must stay.
     */
    @CalledByNative
    public int getSampleRate() {
        return mSampleRate;
    }

    @CalledByNative
    public int getChannelCount() {
        return mChannelCount;
    }

    @CalledByNative
    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }
}
