// Stand-in for the SDK's native engine: CustomAudioTrackImpl's native push counts the frame.
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CustomAudioTrackImpl.class)
public class ShadowCustomAudioTrackImpl {
    @Implementation
    protected static void nativePushAudioFrame(long track, byte[] data, int size, int bits, int sampleRate, int channels) {
        // Counts size only; the real engine sends the audio.
        NativeEngine.track(track).count(size, 0, 0);
    }
}
