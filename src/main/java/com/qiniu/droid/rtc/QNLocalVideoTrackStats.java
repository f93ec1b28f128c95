/*
 * Holder for one profile's uplink measurements. Native code fills every field through the
 * package-private constructor, and toString formats them for logging.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Uplink stats for one profile of a local video track, built by native code.
 */
public class QNLocalVideoTrackStats {
    /**
     * Fields are public and non-final, so a receiver can overwrite them; no units or ranges are
     * enforced here.
     */
    public QNTrackProfile profile;
    public int width;
    public int height;
    public int uplinkFrameRate;
    public int uplinkBitrate;
    public int uplinkRTT;
    public int uplinkLostRate;

    /**
     * Package-private, so code outside this package cannot construct one directly.
     */
    @CalledByNative
    QNLocalVideoTrackStats(QNTrackProfile profile, int width, int height, int uplinkFrameRate,
                           int uplinkBitrate, int uplinkRTT, int uplinkLostRate) {
        this.profile = profile;
        this.width = width;
        this.height = height;
        this.uplinkFrameRate = uplinkFrameRate;
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = uplinkRTT;
        this.uplinkLostRate = uplinkLostRate;
    }

    @Override
    public String toString() {
        return "QNLocalVideoTrackStats{" +
                "profile=" + profile +
                ", width=" + width +
                ", height=" + height +
                ", uplinkFrameRate=" + uplinkFrameRate +
                ", uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
