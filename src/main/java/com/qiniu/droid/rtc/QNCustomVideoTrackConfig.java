/*
 * Configures a custom video track with a tag, an encoder configuration and a multi-profile flag.
 * Native code reads these through the annotated getters, and the setters return this so calls can
 * be chained.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNCustomVideoTrackConfig {
    private String mTag;
    private QNVideoEncoderConfig mVideoEncoderConfig;
    private boolean mMultiProfileEnabled;

    /**
     * Delegates with an empty tag, so a tag-less config still gets the default encoder settings
     * below.
     */
    public QNCustomVideoTrackConfig() {
        this("");
    }

    public QNCustomVideoTrackConfig(String tag) {
        // Every new instance starts with this fixed encoder configuration until
        // setVideoEncoderConfig replaces it. The meaning of each argument is set by
        // QNVideoEncoderConfig.
        mVideoEncoderConfig = new QNVideoEncoderConfig(640, 480, 20, 800);
        mTag = tag;
    }

    @CalledByNative
    public QNVideoEncoderConfig getVideoEncoderConfig() {
        return mVideoEncoderConfig;
    }

    /**
     * Stores the reference as given, so passing null leaves native readers with a null config.
     */
    public QNCustomVideoTrackConfig setVideoEncoderConfig(QNVideoEncoderConfig videoEncoderConfig) {
        mVideoEncoderConfig = videoEncoderConfig;
        return this;
    }

    @CalledByNative
    public String getTag() {
        return mTag;
    }

    @CalledByNative
    public boolean isMultiProfileEnabled() {
        return mMultiProfileEnabled;
    }

    public QNCustomVideoTrackConfig setMultiProfileEnabled(boolean multiProfileEnabled) {
        mMultiProfileEnabled = multiProfileEnabled;
        return this;
    }
}
