/*
 * Audience latency levels, each exposing the integer 0 or 1 through getValue; no native index
 * lookup is defined.
 */
package com.qiniu.droid.rtc;

public enum QNClientRoleOptions {
    /**
     * 低延迟模式
     */
    AUDIENCE_LATENCY_LEVEL_LOW(0),
    /**
     * 超低延迟模式
     */
    AUDIENCE_LATENCY_LEVEL_ULTRA_LOW(1);

    private final int mValue;

    QNClientRoleOptions(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
