// Stand-in for the WebRTC fork used by the SDK: a consumer of video frames.
package org.webrtc;

public interface VideoSink {
    void onFrame(VideoFrame frame);
}
