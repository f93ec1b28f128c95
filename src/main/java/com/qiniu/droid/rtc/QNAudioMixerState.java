/*
 * Four states reported through QNAudioMixerListener.onStateChanged.
 */
package com.qiniu.droid.rtc;

/**
 * State of the deprecated {@link QNAudioMixer}.
 */
public enum QNAudioMixerState {
    MIXING,
    PAUSED,
    STOPPED,
    COMPLETED
}
