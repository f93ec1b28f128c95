/*
 * Remote video track that renders frames into a chosen view. play prepares a surface or texture
 * view with the shared EGL context, registers this track as a native play target and points the
 * VideoSinkProxy at the view. Native code then delivers frames to onFrame, which hands them to the
 * proxy; the proxy also holds the frame listener. destroy releases the proxy, after which frames
 * and listener changes are ignored.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.QNTrackProfile;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.renderer.video.VideoSinkProxy;

import org.webrtc.CalledByNative;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

public class RemoteVideoTrackImpl extends RemoteTrackImpl implements QNRemoteVideoTrack {
    private VideoSinkProxy videoSinkProxy;

    @CalledByNative
    public RemoteVideoTrackImpl(long nativeTrackPtr) {
        super(nativeTrackPtr);

        videoSinkProxy = new VideoSinkProxy();
    }

    @Override
    public synchronized void play(QNRenderView qnRenderView) {
        // A null view just clears the proxy target and works without a native track. After destroy
        // the proxy is gone, so a null view falls through to the native check and logs a warning.
        if (qnRenderView == null && videoSinkProxy != null) {
            videoSinkProxy.setTarget(null);
            return;
        }
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }

        // A view of any other type leaves videoSink null, yet it is still registered and the proxy
        // target is set to null. Each call adds the play target again.
        VideoSink videoSink = null;
        if (qnRenderView instanceof QNSurfaceView) {
            QNSurfaceView surfaceView = (QNSurfaceView) qnRenderView;
            surfaceView.init(QNRTCCore.getEglContext(), null);
            surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            videoSink = surfaceView;
        } else if (qnRenderView instanceof QNTextureView) {
            QNTextureView textureView = (QNTextureView) qnRenderView;
            textureView.init(QNRTCCore.getEglContext(), null);
            textureView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            videoSink = textureView;
        }

        nativeAddPlayTarget(getNativeTrack(), this);
        QNRTCCore.registerRenderView(qnRenderView);
        if (videoSinkProxy != null) {
            videoSinkProxy.setTarget(videoSink);
        }
    }

    @Override
    public synchronized void setProfile(QNTrackProfile trackProfile) {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return;
        }
        nativeSetProfile(getNativeTrack(), trackProfile);
    }

    @Override
    public synchronized boolean isMultiProfileEnabled() {
        if (!hasNativeTrack()) {
            reportMissingNativeTrack();
            return false;
        }
        return nativeIsMultiProfileEnabled(getNativeTrack());
    }

    @Override
    public synchronized void setVideoFrameListener(QNVideoFrameListener videoFrameListener) {
        if (videoSinkProxy != null) {
            videoSinkProxy.setVideoFrameListener(videoFrameListener);
        }
    }

    @CalledByNative
    synchronized void onFrame(final VideoFrame frame) {
        if (videoSinkProxy != null) {
            videoSinkProxy.onFrame(frame);
        }
    }

    @Override
    @CalledByNative
    public synchronized void destroy() {
        // super.destroy returns early when the handle is already zero, but the proxy is still
        // released here. Frames arriving after this are dropped because the proxy is null.
        super.destroy();

        if (videoSinkProxy != null) {
            videoSinkProxy.release();
            videoSinkProxy = null;
        }
    }

    private static native boolean nativeIsMultiProfileEnabled(long nativeTrack);

    private static native void nativeSetProfile(long nativeTrack, QNTrackProfile trackProfile);

    private static native void nativeAddPlayTarget(long nativeTrack, QNRemoteVideoTrack remoteVideoTrack);
}
