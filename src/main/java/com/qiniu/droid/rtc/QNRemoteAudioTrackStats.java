/*
 * Built only by native code through the package-private constructor; the two fields stay public
 * and mutable, and toString prints both in declaration order.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Downlink stats for one remote audio track, built by native code.
 */
public class QNRemoteAudioTrackStats {
    public int downlinkBitrate;
    public int downlinkLostRate;

    @CalledByNative
    QNRemoteAudioTrackStats(int downlinkBitrate, int downlinkLostRate) {
        this.downlinkBitrate = downlinkBitrate;
        this.downlinkLostRate = downlinkLostRate;
    }

    @Override
    public String toString() {
        return "QNRemoteAudioTrackStats{" +
                "downlinkBitrate=" + downlinkBitrate +
                ", downlinkLostRate=" + downlinkLostRate +
                '}';
    }
}
