package com.qiniu.droid.rtc;

import android.support.annotation.Nullable;

import java.util.List;

import org.webrtc.CalledByNative;

/**
 * 会话事件回调接口
 */
public interface QNClientEventListener {

    /**
     * 当连接状态发生变化时会回调该方法，具体连接状态信息参考 {@link QNConnectionState}。
     *
     * @param state 连接状态，参考 {@link QNConnectionState}
     * @param info  断开信息，状态为 DISCONNECTED 时有效，详见 {@link QNConnectionDisconnectedInfo}
     */
    @CalledByNative
    void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info);

    /**
     * 有新的远端用户加入房间时回调此方法
     *
     * @param userId   加入房间的远端用户 UserId
     * @param userData 加入房间的远端用户 UserData
     */
    @CalledByNative
    void onUserJoined(String userId, String userData);

    /**
     * 远端用户正在重连房间时回调此方法
     *
     * @param userId 远端用户的 UserId
     */
    @CalledByNative
    void onUserReconnecting(String userId);

    /**
     * 远端用户重连房间成功时回调此方法
     *
     * @param userId 远端用户的 UserId
     */
    @CalledByNative
    void onUserReconnected(String userId);

    /**
     * 有远端用户离开房间时回调此方法
     *
     * @param userId 离开房间的远端用户 UserId
     */
    @CalledByNative
    void onUserLeft(String userId);

    /**
     * 当远端用户发布了音视频 track 时，SDK 会调用此方法
     *
     * @param userId 发布 track 的远端用户 UserId
     * @param tracks 发布的 track 列表
     */
    @CalledByNative
    void onUserPublished(String userId, List<QNRemoteTrack> tracks);

    /**
     * 当远端用户取消发布了音视频 track 时，SDK 会调用此方法
     *
     * @param userId 取消发布 track 的远端用户 UserId
     * @param tracks 取消发布的 track 列表
     */
    @CalledByNative
    void onUserUnpublished(String userId, List<QNRemoteTrack> tracks);

    /**
     * 当本地用户成功订阅（subscribe）音视频 track 后 SDK 会调用此方法
     *
     * @param userId       track 所属远端用户 UserId
     * @param audioTracks 订阅的远端用户音频 track 列表
     * @param videoTracks 订阅的远端用户视频 track 列表
     */
    @CalledByNative
    void onSubscribed(String userId, List<QNRemoteAudioTrack> audioTracks, List<QNRemoteVideoTrack> videoTracks);

    /**
     * 房间消息接收回调
     *
     * @param message 接收的消息 {@link QNCustomMessage}
     */
    @CalledByNative
    void onMessageReceived(QNCustomMessage message);

    /**
     * 跨房间转发状态回调
     *
     * @param roomName      转发的目标房间
     * @param mediaRelayState 转发状态 {@link QNMediaRelayState}
     */
    @CalledByNative
    void onMediaRelayStateChanged(String roomName, QNMediaRelayState mediaRelayState);

}
