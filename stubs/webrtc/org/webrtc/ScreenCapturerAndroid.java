// Stand-in for the WebRTC fork used by the SDK: ScreenCapturerAndroid, the MediaProjection screen
// capturer. No screen is mirrored into the texture here, so it keeps its format and states but
// produces no frames of its own.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private int width;
    private int height;
    private int framerate;
    private boolean started;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        surfaceTextureHelper.startListening(capturerObserver::onFrameCaptured);
        started = true;
        capturerObserver.onCapturerStarted(true);
    }

    @Override
    public void stopCapture() {
        if (started) {
            started = false;
            surfaceTextureHelper.stopListening();
            capturerObserver.onCapturerStopped();
            mediaProjectionCallback.onStop();
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
        surfaceTextureHelper.setTextureSize(width, height);
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
