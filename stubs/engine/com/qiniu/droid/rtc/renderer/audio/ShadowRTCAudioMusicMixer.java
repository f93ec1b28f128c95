// Stand-in for the SDK's native engine: the music mixer of a microphone track.
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implements;

@Implements(RTCAudioMusicMixer.class)
public class ShadowRTCAudioMusicMixer {
    public static long create(String musicFile, com.qiniu.droid.rtc.QNAudioMusicMixerListener listener) {
        return NativeEngine.observe(null);
    }

    public static void destroy(long mixer) {
    }
}
