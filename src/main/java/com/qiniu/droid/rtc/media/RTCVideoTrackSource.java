/*
 * Feeds captured video from a subclass-made VideoCapturer to three consumers at once: the local
 * preview sink, the app's frame listener and the engine's native observer. The capturer is built
 * lazily by initCapturer, first in the constructor and again on each setCaptureFormat until a
 * subclass returns one, and is bound to a SurfaceTextureHelper and the shared capturerObserver.
 * setCaptureFormat starts capture or changes its format, stopCapture halts it, and dispose tears
 * down the capturer before its helper. Sink, listener and observer handle are volatile, so they
 * can be swapped from any thread while frames arrive on the capture thread.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;
import com.qiniu.droid.rtc.utils.RtcLog;

import org.webrtc.CapturerObserver;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Base of the local video sources. The capturer from createCapturer is initialized with a capture
 * thread (SurfaceTextureHelper) and this source's observer, which hands every frame to the local
 * preview sink, the app's frame listener and the engine's native frame observer.
 */
public abstract class RTCVideoTrackSource {
    private static final String TAG = "RTCVideoTrackSource";

    protected final CapturerObserver capturerObserver = new CapturerObserver() {
        @Override
        public void onCapturerStarted(boolean success) {
            RtcLog.i(TAG, "capturer started: " + success);
        }

        @Override
        public void onCapturerStopped() {
            RtcLog.i(TAG, "capturer stopped");
        }

        @Override
        public void onFrameCaptured(VideoFrame frame) {
            // Read once into a local so a setSink(null) on another thread between the check and
            // the call cannot cause a null dereference.
            VideoSink currentSink = sink;
            if (currentSink != null && previewEnabled) {
                currentSink.onFrame(frame);
            }
            VideoSinkProxy.notifyFrameListener(videoFrameListener, frame);
            // The native handle is read once in the same way; 0 means no engine track is attached,
            // and the frame then only goes to preview and listener.
            long observer = nativeObserver;
            if (observer != 0) {
                nativeOnFrameCaptured(observer, frame);
            }
        }
    };
    protected SurfaceTextureHelper surfaceTextureHelper;
    /**
     * Gates only the preview sink; the listener and the engine still get every frame while it is
     * false.
     */
    protected volatile boolean previewEnabled = true;
    protected volatile boolean capturing;
    /**
     * The last requested format, compared in setCaptureFormat so that a repeated identical call
     * while capturing does nothing.
     */
    protected int captureWidth;
    protected int captureHeight;
    protected int captureFps;
    private VideoCapturer videoCapturer;
    private volatile VideoSink sink;
    private volatile QNVideoFrameListener videoFrameListener;
    private volatile long nativeObserver;

    protected RTCVideoTrackSource() {
        // Built at once, so frames pushed right after construction already reach the observer.
        initCapturer();
    }

    abstract VideoCapturer createCapturer();

    /**
     * A null capturer (e.g. no screen-capture permission yet) is asked for again by setCaptureFormat.
     */
    private boolean initCapturer() {
        if (videoCapturer == null) {
            videoCapturer = createCapturer();
            if (videoCapturer == null) {
                return false;
            }
            surfaceTextureHelper = SurfaceTextureHelper.create(getClass().getSimpleName(),
                    QNRTCCore.getEglContext());
            videoCapturer.initialize(surfaceTextureHelper, QNRTCCore.getContext(), capturerObserver);
        }
        return true;
    }

    /**
     * Starts capture at this format, or moves a running capture to it.
     */
    public void setCaptureFormat(int width, int height, int fps) {
        // Without a capturer nothing is recorded, so the next call retries creation. Example:
        // calling setCaptureFormat(1280, 720, 30) twice while capturing returns early the second
        // time.
        if (!initCapturer()
                || (capturing && width == captureWidth && height == captureHeight && fps == captureFps)) {
            return;
        }
        RtcLog.i(TAG, getClass().getSimpleName() + " capture " + width + "x" + height + "@" + fps);
        captureWidth = width;
        captureHeight = height;
        captureFps = fps;
        if (capturing) {
            videoCapturer.changeCaptureFormat(width, height, fps);
        } else {
            // Set first: a capturer that fails to start clears it, so a later call tries again.
            capturing = true;
            videoCapturer.startCapture(width, height, fps);
        }
    }

    /**
     * Sources without a capture config of their own capture at the encoder's format.
     */
    public void setEncoderSize(int width, int height, int fps) {
        setCaptureFormat(width, height, fps);
    }

    /**
     * Clears capturing even when there is no capturer, so the next setCaptureFormat starts capture
     * rather than changing its format; the recorded format is kept.
     */
    public void stopCapture() {
        if (videoCapturer != null) {
            videoCapturer.stopCapture();
        }
        capturing = false;
    }

    /**
     * Local preview target, or null to detach it.
     */
    public void setSink(VideoSink sink) {
        this.sink = sink;
    }

    public void setVideoFrameListener(QNVideoFrameListener listener) {
        videoFrameListener = listener;
    }

    /**
     * Native frame observer of the engine's track; 0 stops handing frames to the engine.
     */
    public void setObserver(long nativeObserver) {
        this.nativeObserver = nativeObserver;
    }

    /**
     * Capture stops before the capturer is disposed, and the helper goes last because the capturer
     * was initialized with it. Both fields become null, so a later setCaptureFormat builds a fresh
     * capturer.
     */
    public void dispose() {
        if (videoCapturer != null) {
            stopCapture();
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
            surfaceTextureHelper = null;
        }
    }

    private static native void nativeOnFrameCaptured(long nativeObserver, VideoFrame frame);
}
