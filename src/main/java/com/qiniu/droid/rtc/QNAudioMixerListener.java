/*
 * Three callbacks: state changes, playback progress and integer error codes.
 */
package com.qiniu.droid.rtc;

/**
 * Events of the deprecated {@link QNAudioMixer}, always delivered on the main thread.
 */
public interface QNAudioMixerListener {

    void onStateChanged(QNAudioMixerState state);

    /**
     * @param currentTimeUs playback progress in microseconds
     */
    void onMixing(long currentTimeUs);

    void onError(int errorCode);
}
