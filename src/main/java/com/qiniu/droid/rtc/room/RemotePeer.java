/*
 * Holds a remote user's id, user data and current audio and video tracks, and the native layer
 * keeps the track lists up to date through the annotated callbacks. equals compares only the user
 * id, and hashCode is built from the user id alone. The getters return the live lists, so callers
 * see later native changes. destroy empties both lists but keeps the id and data.
 */
package com.qiniu.droid.rtc.room;

import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteUser;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.utils.HashUtil;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CalledByNative;

public class RemotePeer implements QNRemoteUser {
    private String userId;
    private String userData;
    /**
     * Both lists start empty and change only through the native callbacks and destroy.
     */
    private List<QNRemoteVideoTrack> videoTracks;
    private List<QNRemoteAudioTrack> audioTracks;

    @CalledByNative
    public RemotePeer(String userId, String userData) {
        this.userId = userId;
        this.userData = userData;

        this.videoTracks = new ArrayList<>();
        this.audioTracks = new ArrayList<>();
    }

    /**
     * Each track is filed by isVideo, and every non-video track is cast to an audio track; adding
     * the same track twice stores it twice.
     */
    @CalledByNative
    void remoteTrackAdded(List<RemoteTrackImpl> tracks) {
        for (RemoteTrackImpl track : tracks) {
            if (track.isVideo()) {
                this.videoTracks.add((QNRemoteVideoTrack) track);
            } else {
                this.audioTracks.add((QNRemoteAudioTrack) track);
            }
        }
    }

    /**
     * Removes the first equal entry from the matching list; a track that is not present is
     * ignored.
     */
    @CalledByNative
    void remoteTrackRemoved(List<RemoteTrackImpl> tracks) {
        for (RemoteTrackImpl track : tracks) {
            if (track.isVideo()) {
                this.videoTracks.remove((QNRemoteVideoTrack) track);
            } else {
                this.audioTracks.remove((QNRemoteAudioTrack) track);
            }
        }
    }

    @Override
    public String getUserID() {
        return userId;
    }

    @Override
    public String getUserData() {
        return userData;
    }

    /**
     * The live list, not a copy.
     */
    @Override
    public List<QNRemoteAudioTrack> getAudioTracks() {
        return audioTracks;
    }

    @Override
    public List<QNRemoteVideoTrack> getVideoTracks() {
        return videoTracks;
    }

    /**
     * An instance without a user id equals nothing, itself included.
     */
    @Override
    public boolean equals(Object obj) {
        if (this.userId == null) {
            return false;
        }

        if (obj instanceof RemotePeer) {
            return this.userId.equals(((RemotePeer) obj).userId);
        }
        return false;
    }

    /**
     * User data appears only when non-empty.
     */
    @Override
    public String toString() {
        String peerInfo;
        if (!TextUtils.isEmpty(userData)) {
            peerInfo = "[ userId : " + this.userId + ", userData: " + this.userData + "]";
        } else {
            peerInfo = "[ userId : " + this.userId + "]";
        }
        return peerInfo;
    }

    @Override
    public int hashCode() {
        return HashUtil.deepHash(23, userId);
    }

    /**
     * Only the track lists are cleared.
     */
    @CalledByNative
    void destroy() {
        videoTracks.clear();
        audioTracks.clear();
        RtcLog.info("RemotePeer", "destroy");
    }
}
