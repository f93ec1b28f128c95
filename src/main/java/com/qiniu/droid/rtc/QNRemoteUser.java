package com.qiniu.droid.rtc;

import java.util.List;

/**
 * 房间内的远端用户
 */
public interface QNRemoteUser {

    /**
     * 获取用户 ID
     */
    String getUserID();

    /**
     * 获取用户自定义扩展信息
     */
    String getUserData();

    /**
     * 获取用户发布的音频轨道列表
     */
    List<QNRemoteAudioTrack> getAudioTracks();

    /**
     * 获取用户发布的视频轨道列表
     */
    List<QNRemoteVideoTrack> getVideoTracks();
}
