package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Screen 视频轨道配置，可配置 Tag 及视频编码配置
 */
public class QNScreenVideoTrackConfig {
    /**
     * Each config gets its own default encoder config. A config passed to setVideoEncoderConfig is
     * stored by reference and is not validated, so null is accepted.
     */
    private QNVideoEncoderConfig mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
    private String mTag;
    /**
     * Multi-profile is off unless enabled.
     */
    private boolean mMultiProfileEnabled;

    /**
     * Screen 视频轨道配置, 默认为 VideoEncoderConfig ( 640, 480, 20, 800 )
     */
    public QNScreenVideoTrackConfig() {
        // The no-argument form uses an empty tag rather than null. The tag constructor stores
        // whatever it is given, including null.
        this("");
    }

    /**
     * Screen 视频轨道配置, 指定 track 的 tag
     *
     * @param tag Screen track 的标签
     */
    public QNScreenVideoTrackConfig(String tag) {
        mTag = tag;
    }

    /**
     * 获取 Screen 视频编码配置
     *
     * @return QNVideoEncoderConfig 视频编码配置
     * @see QNVideoEncoderConfig
     */
    @CalledByNative
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * 设置 Screen 视频编码配置
     *
     * @param config 视频编码配置
     * @return QNScreenVideoTrackConfig
     * @see QNVideoEncoderConfig
     */
    public QNScreenVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig config) {
        this.mVideoEncoderConfig = config;
        return this;
    }

    /**
     * 获取 VideoTrack 标签，如果未设置则为空
     *
     * @return VideoTrack 标签
     */
    @CalledByNative
    public String getTag() {
        return mTag;
    }

    /**
     * 是否打开多流能力
     *
     * @return true:已打开  false:未打开
     */
    @CalledByNative
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    /**
     * 设置是否打开多流能力，默认为 false。
     *
     * @param multiProfileEnabled true:已打开  false:未打开
     * @return QNScreenVideoTrackConfig
     */
    public QNScreenVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        this.mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
