/*
 * Relay outcome for one target room, delivered as the values of QNMediaRelayResultCallback's map
 * and converted from native integers by fromNativeIndex.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 跨房间媒体转发状态
 */
public enum QNMediaRelayState {
    /**
     * 转发成功
     */
    SUCCESS,
    /**
     * 转发已停止
     */
    STOPPED,
    /**
     * 目标房间 token 无效
     */
    INVALID_TOKEN,
    /**
     * 目标房间不存在
     */
    NO_ROOM,
    /**
     * 目标房间已关闭
     */
    ROOM_CLOSED,
    /**
     * 目标房间已存在同名用户
     */
    PLAYER_EXISTED,
    /**
     * 未知状态
     */
    UNKNOWN;

    /**
     * The native index is the ordinal; reordering constants changes the mapping.
     */
    @CalledByNative("QNMediaRelayState")
    static QNMediaRelayState fromNativeIndex(int nativeIndex) {
        // Index 6 gives UNKNOWN; a negative index or one of 7 or more throws
        // ArrayIndexOutOfBoundsException.
        return values()[nativeIndex];
    }
}
