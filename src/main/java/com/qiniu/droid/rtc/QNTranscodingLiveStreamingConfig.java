/*
 * Holds the output settings for a transcoding live stream: canvas size, frame rate, bitrates,
 * scale mode, overlay images and an audio-only flag, on top of the stream ID and URL inherited
 * from QNLiveStreamingConfig. Setters store values as given with no checking, and getters marked
 * as called from native code return them. Hashing uses only the stream ID and URL, so two configs
 * that differ only in these output settings hash the same.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.HashUtil;

import java.util.List;

import org.webrtc.CalledByNative;

/**
 * 转码直推配置
 */
public class QNTranscodingLiveStreamingConfig extends QNLiveStreamingConfig {
    private int mWidth;
    private int mHeight;
    private int mVideoFrameRate;
    private int mBitrate;
    private int mMinBitrate;
    private int mMaxBitrate;
    /**
     * Defaults to ASPECT_FILL; setRenderMode stores whatever it is given, including null, and
     * getRenderMode returns it unchanged.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    /**
     * Held by reference, so later changes to the list passed to setWatermarks are visible through
     * getWatermarks; null until set.
     */
    private List<QNTranscodingLiveStreamingImage> mWatermarks;
    private QNTranscodingLiveStreamingImage mBackground;
    private boolean mHoldLastFrame;
    private boolean mIsAudioOnly;

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    /**
     * 设置转码直播推流视频宽度
     *
     * @param width 转码直播推流视频宽度
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    /**
     * 设置转码直播推流视频高度
     *
     * @param height 转码直播推流视频高度
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    @CalledByNative
    public int getVideoFrameRate() {
        return mVideoFrameRate;
    }

    /**
     * 设置转码直播推流视频帧率
     *
     * @param videoFrameRate 转码直播推流视频帧率
     */
    public void setVideoFrameRate(int videoFrameRate) {
        this.mVideoFrameRate = videoFrameRate;
    }

    @CalledByNative
    public int getBitrate() {
        return mBitrate;
    }

    /**
     * 设置转码直播推流视频码率，单位 bps
     *
     * @param bitrate 转码直播推流视频码率
     */
    public void setBitrate(int bitrate) {
        this.mBitrate = bitrate;
    }

    @CalledByNative
    public int getMinBitrate() {
        return mMinBitrate;
    }

    @CalledByNative
    public int getMaxBitrate() {
        return mMaxBitrate;
    }

    /**
     * 设置转码直播推流视频最小以及最大码率，单位 bps
     *
     * @param minBitrate 转码直播推流视频最小码率
     * @param maxBitrate 转码直播推流视频最大码率
     */
    public void setBitrateRange(int minBitrate, int maxBitrate) {
        // Both bounds are stored as given, with no check that the minimum is not above the maximum
        // or that they bracket the value from setBitrate.
        this.mMinBitrate = minBitrate;
        this.mMaxBitrate = maxBitrate;
    }

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    /**
     * 转码直播推流尺寸缩放模式，默认 ASPECT_FILL
     *
     * @param renderMode 转码直播推流尺寸缩放模式
     */
    public void setRenderMode(QNRenderMode renderMode) {
        this.mRenderMode = renderMode;
    }

    @CalledByNative
    public List<QNTranscodingLiveStreamingImage> getWatermarks() {
        return mWatermarks;
    }

    /**
     * 设置转码直播推流中自定义区域的图层列表
     *
     * @param watermarks 转码直播推流中自定义区域的图层列表
     */
    public void setWatermarks(List<QNTranscodingLiveStreamingImage> watermarks) {
        this.mWatermarks = watermarks;
    }

    @CalledByNative
    public QNTranscodingLiveStreamingImage getBackground() {
        return mBackground;
    }

    /**
     * 设置转码直播推流中自定义区域的背景图层
     *
     * @param background 转码直播推流中自定义区域的背景图
     */
    public void setBackground(QNTranscodingLiveStreamingImage background) {
        this.mBackground = background;
    }

    /**
     * 是否为纯音频转码直播任务
     *
     * @return 转码直播任务是否为纯音频
     */
    @CalledByNative
    public boolean isAudioOnly() {
        return mIsAudioOnly;
    }

    /**
     * 设置转码直播任务是否为纯音频
     *
     * @param audioOnly 是否为纯音频
     */
    public void setAudioOnly(boolean audioOnly) {
        this.mIsAudioOnly = audioOnly;
    }

    @Override
    public int hashCode() {
        // Seeds with 23, folds in mStreamID, then folds that result with mUrl; both fields come
        // from the superclass.
        return HashUtil.deepHash(HashUtil.deepHash(23, mStreamID), mUrl);
    }
}
