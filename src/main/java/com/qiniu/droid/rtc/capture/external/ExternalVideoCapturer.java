/*
 * Pushes video frames that the caller supplies into WebRTC instead of capturing them itself.
 * initialize stores the capturer observer, and deliverFrame hands each frame to it. The start,
 * stop, format-change and dispose calls do nothing, so frame timing and size depend entirely on
 * the caller.
 */
package com.qiniu.droid.rtc.capture.external;

import android.content.Context;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class ExternalVideoCapturer implements VideoCapturer {

    private VideoSink frameSink;
    private CapturerObserver observer;

    /**
     * Call only after initialize; until then the observer is null and delivery throws
     * NullPointerException.
     */
    public void deliverFrame(VideoFrame frame) {
        if (frameSink != null) {
            frameSink.onFrame(frame);
        }
        observer.onFrameCaptured(frame);
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext, CapturerObserver capturerObserver) {
        this.observer = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
    }

    @Override
    public void stopCapture() {
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
    }

    @Override
    public void dispose() {
    }

    @Override
    public boolean isScreencast() {
        return false;
    }
}
