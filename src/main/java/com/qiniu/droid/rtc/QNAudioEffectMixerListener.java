/*
 * Callbacks that native code calls when the effect with the given id finishes or fails.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public interface QNAudioEffectMixerListener {

    @CalledByNative
    void onFinished(int id);

    @CalledByNative
    void onError(int id, String errorMessage);

}
