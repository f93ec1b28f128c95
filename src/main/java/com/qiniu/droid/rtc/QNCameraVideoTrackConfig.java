/*
 * Fluent settings for a camera track: tag, camera facing, capture config, encoder config and a
 * multi-profile flag. Each setter stores its value and returns this, so calls can be chained.
 * Native code reads the tag, the two configs and the flag through the getters marked
 * @CalledByNative. The defaults are the front camera, 640x480 capture and a matching encoder size.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 采集相机视频轨道参数设置，用于设置采集视频的摄像头、采集参数、编码参数等
 */
public class QNCameraVideoTrackConfig {

    private String mTag;
    private QNCameraFacing mCameraFacing = QNCameraFacing.FRONT;
    private QNVideoCaptureConfig mVideoCaptureConfig = QNVideoCaptureConfigPreset.CAPTURE_640x480;
    /**
     * The field initializer runs for each instance, so each config gets its own encoder object.
     */
    private QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
    /**
     * Multi-profile stays off unless it is enabled.
     */
    private boolean mMultiProfileEnabled;

    /**
     * 构造函数，使用默认 tag
     */
    public QNCameraVideoTrackConfig() {
        // The no-argument form uses the empty string as its tag.
        this("");
    }

    /**
     * 构造函数
     *
     * @param tag 设置视频轨道的 tag，方便后续区别
     */
    public QNCameraVideoTrackConfig(String tag) {
        // The tag is stored as given, without validation; null is kept as null.
        mTag = tag;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    public QNCameraFacing getCameraFacing() {
        return mCameraFacing;
    }

    public QNCameraVideoTrackConfig setCameraFacing(QNCameraFacing cameraFacing) {
        mCameraFacing = cameraFacing;
        return this;
    }

    @CalledByNative
    public QNVideoCaptureConfig getVideoCaptureConfig() {
        return mVideoCaptureConfig;
    }

    /**
     * 设置相机采集参数
     *
     * @param videoCaptureConfig 采集参数
     * @return 当前配置对象
     */
    public QNCameraVideoTrackConfig setVideoCaptureConfig(QNVideoCaptureConfig videoCaptureConfig) {
        // There is no null check, so a null value reaches native code through
        // getVideoCaptureConfig.
        mVideoCaptureConfig = videoCaptureConfig;
        return this;
    }

    @CalledByNative
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * 设置相机视频轨道编码参数
     *
     * @param videoEncoderConfig 编码参数
     * @return 当前配置对象
     */
    public QNCameraVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    @CalledByNative
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    /**
     * 设置是否开启多流模式
     *
     * @param multiProfile 是否开启多流
     * @return 当前配置对象
     */
    public QNCameraVideoTrackConfig setMultiProfileEnabled(boolean multiProfile) {
        mMultiProfileEnabled = multiProfile;
        return this;
    }
}
