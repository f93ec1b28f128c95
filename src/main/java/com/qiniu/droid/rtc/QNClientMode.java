/*
 * Client modes, each carrying an integer from getValue, that native code can also map from an
 * index.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNClientMode {
    /**
     * 实时互动模式
     */
    RTC(0),
    /**
     * 直播模式
     */
    LIVE(1);

    private final int mValue;

    QNClientMode(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * This maps by ordinal, not mValue; the two agree here because the values 0 and 1 follow
     * declaration order.
     */
    @CalledByNative("QNClientMode")
    static QNClientMode fromNativeIndex(int nativeIndex) {
        return QNClientMode.values()[nativeIndex];
    }
}
