// Stand-in for the WebRTC fork used by the SDK: CapturerObserver, which receives a capturer's state and frames.
package org.webrtc;

public interface CapturerObserver {
    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
