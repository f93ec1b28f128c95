/*
 * Holds three uplink statistics for a local audio track, in fields native code fills at
 * construction. The fields are public and mutable, and toString prints all three.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNLocalAudioTrackStats {
    public int uplinkBitrate;
    public int uplinkRTT;
    public int uplinkLostRate;

    @CalledByNative
    QNLocalAudioTrackStats(int uplinkBitrate, int uplinkRTT, int uplinkLostRate) {
        this.uplinkBitrate = uplinkBitrate;
        this.uplinkRTT = uplinkRTT;
        this.uplinkLostRate = uplinkLostRate;
    }

    /**
     * Produces a fixed layout, for example "QNLocalAudioTrackStats{uplinkBitrate=1, uplinkRTT=2,
     * uplinkLostRate=3}".
     */
    @Override
    public String toString() {
        return "QNLocalAudioTrackStats{" +
                "uplinkBitrate=" + uplinkBitrate +
                ", uplinkRTT=" + uplinkRTT +
                ", uplinkLostRate=" + uplinkLostRate +
                '}';
    }
}
