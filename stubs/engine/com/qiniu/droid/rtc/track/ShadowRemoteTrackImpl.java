// Stand-in for the SDK's native engine: RemoteTrackImpl's natives (subscription, info listener).
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteTrackImpl.class)
public class ShadowRemoteTrackImpl {
    @Implementation
    protected static boolean nativeIsSubscribed(long track) {
        return NativeEngine.track(track).subscribed;
    }

    @Implementation
    protected static long nativeSetInfoChangedListener(long track, QNTrackInfoChangedListener listener) {
        return ShadowRemoteAudioTrackImpl.addListener(track, listener);
    }

    @Implementation
    protected static void nativeUnSetInfoChangedListener(long track, long listener) {
        NativeEngine.track(track).listeners.remove(listener);
    }
}
