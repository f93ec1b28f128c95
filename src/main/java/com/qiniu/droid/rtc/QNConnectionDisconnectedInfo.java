/*
 * Details that native code builds when a connection drops: the reason, an error code and a
 * message. The constructor and fields are package-private, so outside code reads them only through
 * the public getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNConnectionDisconnectedInfo {
    public enum Reason {
        /**
         * 用户主动离开房间
         */
        LEAVE,
        /**
         * 被踢出房间
         */
        KICKED_OUT,
        /**
         * 房间已经被关闭
         */
        ROOM_CLOSED,
        /**
         * 房间已经满了
         */
        ROOM_FULL,
        /**
         * 其他错误
         */
        ERROR;

        /**
         * Native code passes the ordinal, so the order of the constants must match its numbering;
         * an index out of range throws.
         */
        @CalledByNative("Reason")
        static Reason fromNativeIndex(int nativeIndex) {
            return QNConnectionDisconnectedInfo.Reason.values()[nativeIndex];
        }
    }

    Reason reason;
    int errorCode;
    String errorMessage;

    /**
     * Called from native code; the values are stored without checks, so the message may be null.
     */
    @CalledByNative
    QNConnectionDisconnectedInfo(Reason reason, int errorCode, String errorMessage) {
        this.reason = reason;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    /**
     * 获取断开的原因，参考{@link Reason}。
     *
     * @return 断开原因
     */
    public Reason getReason() {
        return reason;
    }

    /**
     * 获取错误码
     *
     * @return 错误码
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 获取错误信息
     *
     * @return 错误信息
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
