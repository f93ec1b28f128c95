/*
 * Remote audio track that sets playback volume, reads the current level and attaches a frame
 * listener, all through the native track handle. Every method is synchronized. Once the handle is
 * zero, each one logs a warning and returns without native calls, and getVolumeLevel then returns
 * 0.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;

import org.webrtc.CalledByNative;

public class RemoteAudioTrackImpl extends RemoteTrackImpl implements QNRemoteAudioTrack {
    // pointer
    private long nativeFrameListener;

    @CalledByNative
    public RemoteAudioTrackImpl(long nativeTrackPtr) {
        super(nativeTrackPtr);
    }

    @Override
    public synchronized void setVolume(double volume) {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        nativeSetVolume(getNativeTrack(), volume);
    }

    @Override
    public synchronized float getVolumeLevel() {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return 0f;
        }
        return nativeGetVolumeLevel(getNativeTrack());
    }

    @Override
    public synchronized void setAudioFrameListener(QNAudioFrameListener frameListener) {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        // A previous native listener is always unregistered first, so repeated calls replace it,
        // and passing null only removes it.
        if (nativeFrameListener != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), nativeFrameListener);
            nativeFrameListener = 0;
        }
        if (frameListener != null) {
            nativeFrameListener = nativeSetAudioFrameListener(getNativeTrack(), frameListener);
        }
    }

    @Override
    @CalledByNative
    public synchronized void destroy() {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        // The frame listener is dropped before super.destroy, which clears the info listener and
        // zeroes the handle. A second destroy only logs a warning.
        if (nativeFrameListener != 0) {
            nativeUnSetAudioFrameListener(getNativeTrack(), nativeFrameListener);
            nativeFrameListener = 0;
        }
        super.destroy();
    }

    private static native long nativeSetAudioFrameListener(long nativeTrack, QNAudioFrameListener frameListener);

    private static native void nativeUnSetAudioFrameListener(long nativeTrack, long nativeListener);

    private static native void nativeSetVolume(long nativeTrack, double volume);

    private static native float nativeGetVolumeLevel(long nativeTrack);

}
