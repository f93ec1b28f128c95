/*
 * Two grades built by native code via the package-private constructor; toString prints both, e.g.
 * grades 4 and 3 give QNNetworkQuality{uplinkNetworkGrade=4, downlinkNetworkGrade=3}.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 用户网络质量，上下行各一个等级，数值越大网络越好
 */
public class QNNetworkQuality {
    public int uplinkNetworkGrade;
    public int downlinkNetworkGrade;

    @CalledByNative
    QNNetworkQuality(int uplinkNetworkGrade, int downlinkNetworkGrade) {
        this.uplinkNetworkGrade = uplinkNetworkGrade;
        this.downlinkNetworkGrade = downlinkNetworkGrade;
    }

    @Override
    public String toString() {
        return "QNNetworkQuality{" +
                "uplinkNetworkGrade=" + uplinkNetworkGrade +
                ", downlinkNetworkGrade=" + downlinkNetworkGrade +
                '}';
    }
}
