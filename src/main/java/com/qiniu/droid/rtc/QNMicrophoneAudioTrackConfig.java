/*
 * Settings object whose setters return this so calls can chain, read by native code through the
 * annotated getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Microphone track settings: tag, audio quality and whether the audio mode is communication.
 */
public class QNMicrophoneAudioTrackConfig {

    private String mTag;
    /**
     * Holds the shared STANDARD preset object itself, so every config left at the default points
     * to the same instance.
     */
    private QNAudioQuality mAudioQuality = QNAudioQualityPreset.STANDARD;
    /**
     * On by default, the audio manager's own default.
     */
    private boolean mCommunicationModeOn = true;

    public QNMicrophoneAudioTrackConfig() {
        // The no-argument form uses an empty tag.
        this("");
    }

    public QNMicrophoneAudioTrackConfig(String tag) {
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
     * Any value, including null, is stored unchecked.
     */
    public QNMicrophoneAudioTrackConfig setAudioQuality(QNAudioQuality audioQuality) {
        mAudioQuality = audioQuality;
        return this;
    }

    @CalledByNative
    public boolean isCommunicationModeOn() {
        return mCommunicationModeOn;
    }

    /**
     * Off records with the plain microphone source in normal audio mode.
     */
    public QNMicrophoneAudioTrackConfig setCommunicationModeOn(boolean on) {
        mCommunicationModeOn = on;
        return this;
    }
}
