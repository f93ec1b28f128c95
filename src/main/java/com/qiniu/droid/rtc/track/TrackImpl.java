/*
 * Base track that holds the native track handle and caches its id, user, tag, kind and mute state.
 * Each getter refreshes its cached value from native code while the handle is nonzero. Once
 * destroy has zeroed the handle, the getters return the last cached value, so track details stay
 * readable after destruction.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.utils.RtcLog;

import org.webrtc.CalledByNative;

/**
 * Track
 */
public class TrackImpl implements QNTrack {
    // pointer
    private volatile long nativeTrack;
    /**
     * Cache filled in the constructor and refreshed by the getters. It is the only source of these
     * values once the handle is zero.
     */
    private String trackId;
    private String userId;
    private String tag;
    private boolean video;
    private boolean muted;

    public TrackImpl(long nativeTrackPtr) {
        nativeTrack = nativeTrackPtr;
        trackId = nativeGetTrackID(nativeTrack);
        userId = nativeGetUserID(nativeTrack);
        tag = nativeGetTag(nativeTrack);
        video = nativeIsVideo(nativeTrackPtr);
        muted = nativeIsMuted(nativeTrackPtr);
    }

    public synchronized boolean hasNativeTrack() {
        return nativeTrack != 0;
    }

    public void reportMissingNativeTrack() {
        RtcLog.warning("QRTCDroid", "No native track for " + this + " !");
    }

    @CalledByNative
    public synchronized long getNativeTrack() {
        return nativeTrack;
    }

    @Override
    public synchronized String getTrackID() {
        if (nativeTrack != 0) {
            trackId = nativeGetTrackID(nativeTrack);
        }
        return trackId;
    }

    @Override
    public synchronized String getUserID() {
        if (nativeTrack != 0) {
            userId = nativeGetUserID(nativeTrack);
        }
        return userId;
    }

    @Override
    public synchronized String getTag() {
        if (nativeTrack != 0) {
            tag = nativeGetTag(nativeTrack);
        }
        return tag;
    }

    @Override
    public synchronized boolean isAudio() {
        // Derived from the video flag, so any track that is not video counts as audio.
        if (nativeTrack != 0) {
            video = nativeIsVideo(nativeTrack);
        }
        return !video;
    }

    @Override
    public synchronized boolean isVideo() {
        if (nativeTrack != 0) {
            video = nativeIsVideo(nativeTrack);
        }
        return video;
    }

    @Override
    public synchronized boolean isMuted() {
        if (nativeTrack != 0) {
            muted = nativeIsMuted(nativeTrack);
        }
        return muted;
    }

    public synchronized void destroy() {
        // Only the Java handle is cleared here, and no native call is made. The subclasses shown
        // unregister their native listeners before calling this.
        nativeTrack = 0;
    }

    private static native String nativeGetTrackID(long nativeTrack);

    private static native String nativeGetUserID(long nativeTrack);

    private static native String nativeGetTag(long nativeTrack);

    private static native boolean nativeIsVideo(long nativeTrack);

    private static native boolean nativeIsMuted(long nativeTrack);
}
