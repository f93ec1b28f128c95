/*
 * Immutable capture width, height and frame rate, read by native code through the annotated
 * getters. No validation is done, so zero or negative values pass through unchanged.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 相机采集参数，常用值见 {@link QNVideoCaptureConfigPreset}
 */
public class QNVideoCaptureConfig {
    private final int mWidth;
    private final int mHeight;
    private final int mFrameRate;

    /**
     * 构造函数
     *
     * @param width     采集宽度
     * @param height    采集高度
     * @param frameRate 采集帧率
     */
    public QNVideoCaptureConfig(int width, int height, int frameRate) {
        mWidth = width;
        mHeight = height;
        mFrameRate = frameRate;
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
    public int getFrameRate() {
        return mFrameRate;
    }
}
