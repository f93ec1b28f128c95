/*
 * Client roles, each carrying an integer from getValue, that native code can also map from an
 * index.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNClientRole {
    /**
     * 推流者
     */
    BROADCASTER(0),
    /**
     * 观众
     */
    AUDIENCE(1);

    private final int mValue;

    QNClientRole(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    /**
     * This maps by ordinal; it matches mValue only while the values 0 and 1 keep declaration
     * order.
     */
    @CalledByNative("QNClientRole")
    static QNClientRole fromNativeIndex(int nativeIndex) {
        return QNClientRole.values()[nativeIndex];
    }

}
