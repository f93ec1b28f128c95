/*
 * Adds rendering, frame observation, SEI sending and frame listeners to a local track, all built
 * on a video source that subclass constructors supply. play connects a render view to the source
 * as a sink. destroy detaches the sink and disposes the source before the base class destroys the
 * native track.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNLocalVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.RTCVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.RendererCommon;
import org.webrtc.VideoSink;

public class LocalVideoTrackImpl extends LocalTrackImpl implements QNLocalVideoTrack {
    /**
     * Set in subclass constructors; play, setNativeFrameObserver, setVideoFrameListener and
     * destroy use it without a null check.
     */
    protected RTCVideoTrackSource trackSource;

    public LocalVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @Override
    public void play(QNRenderView renderView) {
        VideoSink sink = null;
        // Null only detaches the current sink and returns, so nothing is registered or reported.
        if (renderView == null) {
            trackSource.setSink(null);
            return;
        } else if (renderView instanceof QNSurfaceView) {
            QNSurfaceView surfaceViewRenderer = (QNSurfaceView) renderView;
            // Both view kinds are set up with the shared EGL context and aspect-fill scaling
            // before they become the sink.
            surfaceViewRenderer.init(QNRTCCore.getEglContext(), null);
            surfaceViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            sink = surfaceViewRenderer;
        } else if (renderView instanceof QNTextureView) {
            QNTextureView textureViewRenderer = (QNTextureView) renderView;
            textureViewRenderer.init(QNRTCCore.getEglContext(), null);
            textureViewRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            sink = textureViewRenderer;
        }
        // A render view of another type leaves sink null, so it is registered and reported but the
        // source gets no sink.
        QNRTCCore.registerRenderView(renderView);
        trackSource.setSink(sink);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.Play));
    }

    @SuppressWarnings("unused")
    @CalledByNative
    public void setNativeFrameObserver(long observerNativePointer) {
        // The native observer pointer is handed straight to the source.
        trackSource.setObserver(observerNativePointer);
    }

    @Override
    public void sendSEI(String sei, int distance) {
        // The two-argument form sends with a null uuid.
        sendSEI(sei, null, distance);
    }

    @Override
    public void sendSEI(String sei, byte[] uuid, int distance) {
        if (hasNativeTrack()) {
            nativeSendSEI(getNativeTrack(), sei, uuid, distance);
        } else {
            reportMissingNativeTrack();
        }
    }

    private static native void nativeSendSEI(long nativeTrack, String sei, byte[] uuid, int distance);

    @Override
    public void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        // The source receives the listener before the call is reported; the report records only
        // whether the listener is non-null.
        trackSource.setVideoFrameListener(videoFrameListener);
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", videoFrameListener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVideoFrameListener, jsonObject.toString()));
    }

    @Override
    public void destroy() {
        // Sink detach and source dispose come before base teardown, which destroys the native
        // track.
        trackSource.setSink(null);
        trackSource.dispose();
        super.destroy();
    }
}
