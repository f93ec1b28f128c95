/*
 * Handles muting, logging text and teardown shared by all local tracks, all guarded by whether the
 * track still holds its native handle. When the handle is absent, the missing handle is reported
 * instead of calling native code.
 */
package com.qiniu.droid.rtc.track;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.core.QNRTCCore;

public class LocalTrackImpl extends TrackImpl implements QNLocalTrack {
    public LocalTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void setMuted(boolean muted) {
        if (hasNativeTrack()) {
            nativeSetMuted(getNativeTrack(), muted);
        } else {
            reportMissingNativeTrack();
        }
    }

    /**
     * Example output: {trackId: abc, video: true, tag: main, muted: false}; the tag part is left
     * out when the tag is null or empty.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("trackId: ").append(getTrackID());
        sb.append(", video: ").append(isVideo());
        if (!TextUtils.isEmpty(getTag())) {
            sb.append(", tag: ").append(getTag());
        }
        sb.append(", muted: ").append(isMuted());
        sb.append("}");
        return sb.toString();
    }

    private static native void nativeSetMuted(long nativeTrack, boolean muted);

    private static native void nativeDestroyTrack(long nativeTrack);

    @Override
    public void destroy() {
        if (hasNativeTrack()) {
            // The handle is read before super.destroy so the native destroy uses the handle held
            // on entry, whatever the base teardown does. Order: base teardown, then
            // QNRTCCore.publishLocalTrack(this), then native destroy.
            long nativeTrack = getNativeTrack();
            super.destroy();
            QNRTCCore.publishLocalTrack(this);
            nativeDestroyTrack(nativeTrack);
        } else {
            reportMissingNativeTrack();
        }
    }
}
