/*
 * Groups encoder parameters (width, height, frame rate and bitrate), which the constructor stores
 * without checks; callers outside the package can only read them back through getters marked as
 * called from native code.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 视频编码配置
 */
public class QNVideoEncoderConfig {
    /**
     * Package-private and not final, so classes in this package can read or change them directly.
     */
    int mWidth;
    int mHeight;
    int mFrameRate;
    int mBitrate;

    /**
     * 创建视频编码配置
     * @param width 视频宽度
     * @param height 视频高度
     * @param frameRate 视频帧率
     * @param bitrate 视频码率
     */
    public QNVideoEncoderConfig(int width, int height, int frameRate, int bitrate) {
        this.mWidth = width;
        this.mHeight = height;
        this.mFrameRate = frameRate;
        this.mBitrate = bitrate;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    @CalledByNative
    public int getFrameRate() {
        return mFrameRate;
    }
}
