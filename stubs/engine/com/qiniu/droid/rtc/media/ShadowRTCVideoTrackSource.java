// Stand-in for the SDK's native engine: frames that a local video source hands to the engine are
// counted per track, with the last frame's size, rotation and timestamp.
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoFrame;

@Implements(RTCVideoTrackSource.class)
public class ShadowRTCVideoTrackSource {
    @Implementation
    protected static void nativeOnFrameCaptured(long observer, VideoFrame frame) {
        NativeEngine.Track t = NativeEngine.observed(observer);
        if (t == null) {
            return;
        }
        synchronized (t) {
            // Frames are only tallied at I420 size, never encoded and sent as the real engine
            // does.
            t.count(frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2,
                    frame.getRotatedWidth(), frame.getRotatedHeight());
            t.lastRotation = frame.getRotation();
            t.lastTimestampNs = frame.getTimestampNs();
        }
    }
}
