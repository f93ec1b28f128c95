// Stand-in for the SDK's native engine: the effect mixer of a microphone track.
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implements;

@Implements(RTCAudioEffectMixer.class)
public class ShadowRTCAudioEffectMixer {
    public static long create(com.qiniu.droid.rtc.QNAudioEffectMixerListener listener) {
        return NativeEngine.observe(null);
    }

    public static void destroy(long mixer) {
    }
}
