/*
 * Connection states that native code reports by index.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public enum QNConnectionState {
    /**
     * 已断开连接
     */
    DISCONNECTED,
    /**
     * 正在连接
     */
    CONNECTING,
    /**
     * 已连接
     */
    CONNECTED,
    /**
     * 正在重连
     */
    RECONNECTING,
    /**
     * 已重连
     */
    RECONNECTED;

    /**
     * Maps by ordinal, so reordering these five constants changes which state native indices
     * select.
     */
    @CalledByNative("QNConnectionState")
    static QNConnectionState fromNativeIndex(int nativeIndex) {
        return QNConnectionState.values()[nativeIndex];
    }
}
