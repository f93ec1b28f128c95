// Stand-in for the SDK's native engine: its calls into the tracks' package-private members.
package com.qiniu.droid.rtc.track;

import org.webrtc.VideoFrame;

public class Tracks {
    public static void deliverFrame(RemoteVideoTrackImpl track, VideoFrame frame) {
        track.onFrame(frame);
    }
}
