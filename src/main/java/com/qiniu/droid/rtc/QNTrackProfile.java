/*
 * Three stream quality levels, each carrying the lowercase string returned by getValue.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNTrackProfile {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String mValue;

    QNTrackProfile(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }

    @CalledByNative("QNTrackProfile")
    static QNTrackProfile fromNativeIndex(int nativeIndex) {
        // Uses declaration order, so 0 is LOW, 1 MEDIUM and 2 HIGH; any other index throws
        // ArrayIndexOutOfBoundsException.
        return values()[nativeIndex];
    }
}
