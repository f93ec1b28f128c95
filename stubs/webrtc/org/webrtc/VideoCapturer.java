// Stand-in for the WebRTC fork used by the SDK: VideoCapturer, the interface of every frame producer.
package org.webrtc;

import android.content.Context;

/**
 * A frame-producer interface; unlike WebRTC's, stopCapture here declares no InterruptedException.
 */
public interface VideoCapturer {
    /**
     * Called once before capture starts; frames go to capturerObserver.
     */
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();

    boolean isScreencast();
}
