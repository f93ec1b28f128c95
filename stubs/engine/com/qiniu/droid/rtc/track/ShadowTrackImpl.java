// Stand-in for the SDK's native engine: TrackImpl's natives read the engine's track.
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TrackImpl.class)
public class ShadowTrackImpl {
    @Implementation
    protected static String nativeGetTrackID(long track) {
        return NativeEngine.track(track).id;
    }

    @Implementation
    protected static String nativeGetUserID(long track) {
        return NativeEngine.track(track).userId;
    }

    @Implementation
    protected static String nativeGetTag(long track) {
        return NativeEngine.track(track).tag;
    }

    @Implementation
    protected static boolean nativeIsVideo(long track) {
        return NativeEngine.track(track).video;
    }

    @Implementation
    protected static boolean nativeIsMuted(long track) {
        return NativeEngine.track(track).muted;
    }
}
