// Stand-in for the WebRTC fork used by the SDK: SurfaceTextureHelper, a capture thread owning an OES
// texture and the SurfaceTexture a camera or virtual display draws into. No EGL context is made
// current here; GL calls go to GLES20 as they are.
package org.webrtc;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;

public class SurfaceTextureHelper {
    private final Handler handler;
    private final int oesTextureId;
    private final SurfaceTexture surfaceTexture;
    private final YuvConverter yuvConverter = new YuvConverter();
    private volatile VideoSink listener;
    private volatile int textureWidth;
    private volatile int textureHeight;

    /**
     * Starts a thread named threadName and builds the texture and SurfaceTexture on it.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        // sharedContext goes unused in this stub, while WebRTC builds an EGL context on this
        // thread that shares it.
        HandlerThread thread = new HandlerThread(threadName);
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        SurfaceTextureHelper[] helper = new SurfaceTextureHelper[1];
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> helper[0] = new SurfaceTextureHelper(handler));
        return helper[0];
    }

    private SurfaceTextureHelper(Handler handler) {
        this.handler = handler;
        oesTextureId = GlUtil.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
        surfaceTexture = new SurfaceTexture(oesTextureId);
        surfaceTexture.setOnFrameAvailableListener(st -> onFrameAvailable(), handler);
    }

    private void onFrameAvailable() {
        surfaceTexture.updateTexImage();
        VideoSink sink = listener;
        if (sink == null) {
            return;
        }
        float[] transform = new float[16];
        android.opengl.Matrix.setIdentityM(transform, 0);
        surfaceTexture.getTransformMatrix(transform);
        VideoFrame frame = new VideoFrame(new TextureBufferImpl(textureWidth, textureHeight,
                VideoFrame.TextureBuffer.Type.OES, oesTextureId,
                RendererCommon.convertMatrixToAndroidGraphicsMatrix(transform), handler, yuvConverter, null),
                0, surfaceTexture.getTimestamp());
        // Each frame goes out at once and is released after the sink returns, while WebRTC holds
        // the next frame until the previous one is released.
        sink.onFrame(frame);
        frame.release();
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public Handler getHandler() {
        return handler;
    }

    public void setTextureSize(int width, int height) {
        textureWidth = width;
        textureHeight = height;
        surfaceTexture.setDefaultBufferSize(width, height);
    }

    /**
     * Each frame drawn into the SurfaceTexture goes to listener as an OES texture frame, on the
     * helper's thread.
     */
    public void startListening(VideoSink listener) {
        // A second listener replaces the first in this stub, while WebRTC's startListening throws
        // IllegalStateException.
        this.listener = listener;
    }

    /**
     * No frame reaches the listener after this returns.
     */
    public void stopListening() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> listener = null);
    }

    public void dispose() {
        ThreadUtils.invokeAtFrontUninterruptibly(handler, () -> {
            listener = null;
            surfaceTexture.release();
            GLES20.glDeleteTextures(1, new int[]{oesTextureId}, 0);
            yuvConverter.release();
        });
        handler.getLooper().quitSafely();
    }
}
