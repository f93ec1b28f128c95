/*
 * Downlink size, frame rate, bitrate and loss for one remote video track. Native code fills it
 * through the package-private constructor, and toString prints all five fields in declaration
 * order.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * Downlink stats for one remote video track, built by native code.
 */
public class QNRemoteVideoTrackStats {
    public int width;
    public int height;
    public int downlinkFrameRate;
    public int downlinkBitrate;
    public int downlinkLostRate;

    /**
     * Package-private, so only code in this package, or native code, creates instances; values are
     * stored unchecked.
     */
    @CalledByNative
    QNRemoteVideoTrackStats(int width, int height, int downlinkFrameRate, int downlinkBitrate,
                            int downlinkLostRate) {
        this.width = width;
        this.height = height;
        this.downlinkFrameRate = downlinkFrameRate;
        this.downlinkBitrate = downlinkBitrate;
        this.downlinkLostRate = downlinkLostRate;
    }

    @Override
    public String toString() {
        return "QNRemoteVideoTrackStats{" +
                "width=" + width +
                ", height=" + height +
                ", downlinkFrameRate=" + downlinkFrameRate +
                ", downlinkBitrate=" + downlinkBitrate +
                ", downlinkLostRate=" + downlinkLostRate +
                '}';
    }
}
