// Stand-in for the SDK's native engine: RemoteVideoTrackImpl's natives (profile, play targets).
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(RemoteVideoTrackImpl.class)
public class ShadowRemoteVideoTrackImpl {
    @Implementation
    protected static boolean nativeIsMultiProfileEnabled(long track) {
        return NativeEngine.track(track).multiProfile;
    }

    /** Only a multi-profile track switches; its info listeners hear the new profile. */
    @Implementation
    protected static void nativeSetProfile(long track, QNTrackProfile profile) {
        NativeEngine.Track t = NativeEngine.track(track);
        if (!t.multiProfile || t.profile == profile) {
            return;
        }
        t.profile = profile;
        for (Object listener : t.listeners.values()) {
            if (listener instanceof QNTrackInfoChangedListener) {
                ((QNTrackInfoChangedListener) listener).onVideoProfileChanged(profile);
            }
        }
    }

    @Implementation
    protected static void nativeAddPlayTarget(long track, QNRemoteVideoTrack target) {
        NativeEngine.Track t = NativeEngine.track(track);
        if (!t.playTargets.contains(target)) {
            t.playTargets.add(target);
        }
    }
}
