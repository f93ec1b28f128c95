// Stand-in for the WebRTC fork used by the SDK: a SurfaceView video renderer that counts frames and draws nothing;
// like the real one, it refuses a second init before release.
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * A SurfaceView sink whose init ignores its EGL context, events, config and drawer, so no renderer
 * event ever fires; setScalingType only stores the value, where WebRTC's also requests a new
 * layout.
 */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private volatile boolean initialized;
    private volatile RendererCommon.ScalingType scalingType;
    private volatile int framesReceived;
    private volatile int lastFrameWidth;
    private volatile int lastFrameHeight;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        init(sharedContext, rendererEvents, null, null);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents,
                     int[] configAttributes, RendererCommon.GlDrawer drawer) {
        if (initialized) {
            throw new IllegalStateException("Already initialized");
        }
        initialized = true;
    }

    public void release() {
        initialized = false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public RendererCommon.ScalingType getScalingType() {
        return scalingType;
    }

    /** Frames are counted only while initialised; others are dropped. */
    @Override
    public synchronized void onFrame(VideoFrame frame) {
        if (!initialized) {
            return;
        }
        framesReceived++;
        lastFrameWidth = frame.getRotatedWidth();
        lastFrameHeight = frame.getRotatedHeight();
    }

    public int getFramesReceived() {
        return framesReceived;
    }

    public int getLastFrameWidth() {
        return lastFrameWidth;
    }

    public int getLastFrameHeight() {
        return lastFrameHeight;
    }
}
