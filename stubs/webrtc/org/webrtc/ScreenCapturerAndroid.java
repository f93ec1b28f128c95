// Stand-in for the WebRTC fork used by the SDK: ScreenCapturerAndroid, the screen capturer. While
// capturing it keeps a virtual display of the capture size drawing into the capture thread's
// texture (made through DisplayManager: without a system projection token there is no
// MediaProjection); frames drawn there go to the observer.
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.view.Surface;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CapturerObserver capturerObserver;
    private DisplayManager displayManager;
    private VirtualDisplay virtualDisplay;
    private int width;
    private int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData,
                                 MediaProjection.Callback mediaProjectionCallback) {
        // The permission Intent is dropped in this stub, while WebRTC's capturer makes its
        // MediaProjection from it when capture starts.
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                           CapturerObserver capturerObserver) {
        this.surfaceTextureHelper = surfaceTextureHelper;
        this.capturerObserver = capturerObserver;
        displayManager = (DisplayManager) applicationContext.getSystemService(Context.DISPLAY_SERVICE);
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        surfaceTextureHelper.startListening(capturerObserver::onFrameCaptured);
        createVirtualDisplay();
        capturerObserver.onCapturerStarted(true);
    }

    private void createVirtualDisplay() {
        surfaceTextureHelper.setTextureSize(width, height);
        virtualDisplay = displayManager.createVirtualDisplay("WebRTC_ScreenCapture", width, height, 400,
                new Surface(surfaceTextureHelper.getSurfaceTexture()), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
    }

    @Override
    public void stopCapture() {
        if (virtualDisplay != null) {
            surfaceTextureHelper.stopListening();
            virtualDisplay.release();
            virtualDisplay = null;
            capturerObserver.onCapturerStopped();
            // This stub calls onStop directly, while WebRTC unregisters this callback before it
            // stops its projection.
            mediaProjectionCallback.onStop();
        }
    }

    /** A running capture gets a new virtual display of the new size. */
    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        if (virtualDisplay != null) {
            virtualDisplay.release();
            createVirtualDisplay();
        }
    }

    @Override
    public void dispose() {
        // WebRTC's dispose only marks the capturer disposed, while this stub stops a running
        // capture.
        stopCapture();
    }

    @Override
    public boolean isScreencast() {
        return true;
    }
}
