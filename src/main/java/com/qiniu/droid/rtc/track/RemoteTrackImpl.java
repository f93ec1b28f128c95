/*
 * Base for remote tracks that adds a subscription query and an info-changed listener on top of
 * TrackImpl. The user's listener is wrapped so that each native callback is posted to the main
 * looper, meaning it runs on the main thread rather than the calling thread. The wrapper's native
 * handle is kept so it can be unregistered when the listener is replaced or on destroy.
 */
package com.qiniu.droid.rtc.track;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNTrackInfoChangedListener;
import com.qiniu.droid.rtc.QNTrackProfile;

/**
 * Remote track
 */
public class RemoteTrackImpl extends TrackImpl implements QNRemoteTrack {
    // pointer
    private long nativeInfoListener;

    public RemoteTrackImpl(long nativeTrackPtr) {
        super(nativeTrackPtr);
    }

    @Override
    public synchronized boolean isSubscribed() {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return false;
        }
        return nativeIsSubscribed(getNativeTrack());
    }

    @Override
    public synchronized void setTrackInfoChangedListener(QNTrackInfoChangedListener trackInfoChangedListener) {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        // Any earlier listener is unregistered before the new one is set, and null leaves no
        // listener.
        if (nativeInfoListener != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), nativeInfoListener);
            nativeInfoListener = 0;
        }
        if (trackInfoChangedListener != null) {
            WrapperInfoChangedListener wrapperInfoChangedListener = new WrapperInfoChangedListener(trackInfoChangedListener, new Handler(Looper.getMainLooper()));
            nativeInfoListener = nativeSetInfoChangedListener(getNativeTrack(), wrapperInfoChangedListener);
        }
    }

    @Override
    public synchronized void destroy() {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        // Unregistered before TrackImpl.destroy zeroes the handle, since the native call needs it.
        if (nativeInfoListener != 0) {
            nativeUnSetInfoChangedListener(getNativeTrack(), nativeInfoListener);
            nativeInfoListener = 0;
        }
        super.destroy();
    }

    /**
     * Holds the user listener and a main-thread Handler. Each callback only posts a call, so user
     * code runs later, in posting order, on the main thread.
     */
    private class WrapperInfoChangedListener implements QNTrackInfoChangedListener {

        private final QNTrackInfoChangedListener userListener;
        private final Handler mainHandler;

        WrapperInfoChangedListener(QNTrackInfoChangedListener external,
                                   Handler mainHandler) {
            this.userListener = external;
            this.mainHandler = mainHandler;
        }

        @Override
        public void onVideoProfileChanged(QNTrackProfile profile) {
            mainHandler.post(() -> userListener.onVideoProfileChanged(profile));
        }

        @Override
        public void onMuteStateChanged(boolean mute) {
            mainHandler.post(() -> userListener.onMuteStateChanged(mute));
        }
    }

    @Override
    public String toString() {
        // Used in the reportMissingNativeTrack warning. After destroy, the getters return their
        // cached values.
        return "[userId: " + getUserID() + ", trackId:" + getTrackID() + ", video:" + isVideo() + ", mute:" + isMuted() + "]";
    }

    private static native boolean nativeIsSubscribed(long nativeTrack);

    private static native long nativeSetInfoChangedListener(long nativeTrack, QNTrackInfoChangedListener trackInfoChangedListener);

    private static native void nativeUnSetInfoChangedListener(long nativeTrack, long nativeListener);
}
