/*
 * Immutable error record that native code constructs. It pairs the failed operation type with a
 * code and a message, and toString prints all three.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 旁路推流错误信息
 */
public class QNLiveStreamingErrorInfo {

    /**
     * 出错的操作类型
     */
    public enum Type {
        /**
         * 开始推流
         */
        START,
        /**
         * 停止推流
         */
        STOP,
        /**
         * 更新合流布局
         */
        UPDATE;

        /**
         * The native index is the ordinal.
         */
        @CalledByNative("Type")
        static Type fromNativeIndex(int nativeIndex) {
            // Maps by position: 0 gives START, 1 gives STOP and 2 gives UPDATE; any other index
            // throws ArrayIndexOutOfBoundsException.
            return values()[nativeIndex];
        }
    }

    /**
     * 出错的操作类型
     */
    public final Type type;
    /**
     * 错误码
     */
    public final int code;
    /**
     * 错误信息
     */
    public final String message;

    @CalledByNative
    public QNLiveStreamingErrorInfo(Type type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "QNLiveStreamingErrorInfo{type=" + type + ", code=" + code + ", message='" + message + "'}";
    }
}
