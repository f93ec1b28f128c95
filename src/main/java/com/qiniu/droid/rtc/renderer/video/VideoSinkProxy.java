/*
 * Sends each incoming WebRTC frame to a swappable render sink and to an optional app listener,
 * which receives it as a QNVideoFrame. Setting the sink, setting the listener, frame delivery and
 * release all lock on the proxy. So once setTarget or release has returned, the old target and
 * listener get no more frames. The static conversion helper is public and can be used without a
 * proxy.
 */
package com.qiniu.droid.rtc.renderer.video;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.model.QNTexture;

import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * Forwards each frame to one render target at a time and to the app's frame listener.
 */
public class VideoSinkProxy implements VideoSink {
    /**
     * Can be swapped at any time; null means frames go only to the listener.
     */
    private VideoSink target;
    private QNVideoFrameListener videoFrameListener;

    public synchronized void setTarget(VideoSink target) {
        this.target = target;
    }

    public synchronized void setVideoFrameListener(QNVideoFrameListener listener) {
        videoFrameListener = listener;
    }

    @Override
    public synchronized void onFrame(VideoFrame frame) {
        // The sink gets the frame first and the listener second, both while the lock is held, so a
        // slow listener delays callers of setTarget and release.
        if (target != null) {
            target.onFrame(frame);
        }
        notifyFrameListener(videoFrameListener, frame);
    }

    public synchronized void release() {
        target = null;
        videoFrameListener = null;
    }

    /**
     * Hands frame to listener as a QNVideoFrame: NV21 buffers as NV21 data, texture buffers as a
     * QNTexture whose handler is the calling thread's (null off a looper thread). Other buffer
     * types have no QNVideoFrame form and are not passed on.
     */
    public static void notifyFrameListener(QNVideoFrameListener listener, VideoFrame frame) {
        if (listener == null) {
            return;
        }
        VideoFrame.Buffer buffer = frame.getBuffer();
        QNVideoFrame videoFrame;
        if (buffer instanceof NV21Buffer) {
            videoFrame = QNVideoFrame.createFromNV21(((NV21Buffer) buffer).getData(), buffer.getWidth(),
                    buffer.getHeight(), frame.getRotation(), frame.getTimestampNs());
        } else if (buffer instanceof VideoFrame.TextureBuffer) {
            VideoFrame.TextureBuffer textureBuffer = (VideoFrame.TextureBuffer) buffer;
            // The texture's handler wraps the looper of the thread that delivered the frame.
            Looper looper = Looper.myLooper();
            QNTexture texture = QNTexture.create(textureBuffer.getTextureId(),
                    textureBuffer.getType() == VideoFrame.TextureBuffer.Type.OES ? QNTexture.TextureType.OES
                            : QNTexture.TextureType.RGB,
                    RendererCommon.convertMatrixFromAndroidGraphicsMatrix(textureBuffer.getTransformMatrix()),
                    looper == null ? null : new Handler(looper));
            videoFrame = QNVideoFrame.createFromTextureRGB(texture, buffer.getWidth(), buffer.getHeight(),
                    frame.getRotation(), frame.getTimestampNs());
        } else {
            // Other buffer types, such as I420 buffers, are dropped without calling the listener.
            return;
        }
        listener.onVideoFrameAvailable(videoFrame);
    }
}
