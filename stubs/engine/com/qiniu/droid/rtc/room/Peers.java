// Stand-in for the SDK's native engine: its calls into RemotePeer's @CalledByNative members.
package com.qiniu.droid.rtc.room;

import com.qiniu.droid.rtc.track.RemoteTrackImpl;

import java.util.List;

public class Peers {
    public static void added(RemotePeer peer, List<RemoteTrackImpl> tracks) {
        peer.remoteTrackAdded(tracks);
    }

    public static void removed(RemotePeer peer, List<RemoteTrackImpl> tracks) {
        peer.remoteTrackRemoved(tracks);
    }

    public static void destroy(RemotePeer peer) {
        if (peer != null) {
            peer.destroy();
        }
    }
}
