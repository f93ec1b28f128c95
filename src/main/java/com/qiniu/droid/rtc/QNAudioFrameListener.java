package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;

/**
 * Called from native code, so the method name and signature must stay unchanged.
 */
public interface QNAudioFrameListener {

    /**
     * 音频数据回调
     *
     * @param data             音频数据
     * @param size             音频帧大小（bytes）
     * @param bitsPerSample    每个输出声道中的采样位深
     * @param sampleRate       音频采样率
     * @param numberOfChannels 输出声道数
     */
    @CalledByNative
    void onAudioFrameAvailable(ByteBuffer data, int size, int bitsPerSample, int sampleRate, int numberOfChannels);
}
