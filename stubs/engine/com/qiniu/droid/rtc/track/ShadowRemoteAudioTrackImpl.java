// Stand-in for the SDK's native engine: RemoteAudioTrackImpl's natives (frame listener, volume,
// level of the remote PCM that the room delivers).
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.QNAudioFrameListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteAudioTrackImpl.class)
public class ShadowRemoteAudioTrackImpl {
    static long addListener(long track, Object listener) {
        synchronized (NativeEngine.class) {
            long handle = NativeEngine.observe(NativeEngine.track(track));
            NativeEngine.track(track).listeners.put(handle, listener);
            return handle;
        }
    }

    @Implementation
    protected static long nativeSetAudioFrameListener(long track, QNAudioFrameListener listener) {
        return addListener(track, listener);
    }

    @Implementation
    protected static void nativeUnSetAudioFrameListener(long track, long listener) {
        NativeEngine.track(track).listeners.remove(listener);
    }

    @Implementation
    protected static void nativeSetVolume(long track, double volume) {
        NativeEngine.track(track).volume = volume;
    }

    @Implementation
    protected static float nativeGetVolumeLevel(long track) {
        return NativeEngine.track(track).level;
    }
}
