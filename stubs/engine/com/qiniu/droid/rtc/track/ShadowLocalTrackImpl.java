// Stand-in for the SDK's native engine: LocalTrackImpl's natives (mute, destroy).
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.core.QNRTCCore;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocalTrackImpl.class)
public class ShadowLocalTrackImpl {
    @Implementation
    protected static void nativeSetMuted(long track, boolean muted) {
        NativeEngine.track(track).muted = muted;
    }

    @Implementation
    protected static void nativeDestroyTrack(long track) {
        NativeEngine.Track t = NativeEngine.track(track);
        if (t.counter != null) {
            QNRTCCore.getAudioRenderer().removeSourceFrameListener(t.counter);
        }
        NativeEngine.destroyLocalTrack(track);
    }
}
