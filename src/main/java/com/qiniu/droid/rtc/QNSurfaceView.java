/*
 * Wraps the WebRTC SurfaceViewRenderer as a QNRenderView and adds a flag so that init sets up the
 * renderer only once until release clears it. Frames passed to onFrame go straight to the
 * superclass renderer.
 */
package com.qiniu.droid.rtc;

import android.content.Context;
import android.util.AttributeSet;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoFrame;

/**
 * RTC SDK 本地和远端视频图像显示 View
 */
public class QNSurfaceView extends SurfaceViewRenderer implements QNRenderView {
    /**
     * Set in init before the superclass setup runs and cleared in release after the superclass
     * teardown, so a second init while it is true returns without touching the renderer.
     */
    private boolean mInitialized = false;

    public QNSurfaceView(Context context) {
        super(context);
    }

    public QNSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 使用 EGL 上下文和渲染参数初始化 SurfaceView，重复调用时忽略
     *
     * @param sharedContext      EGL 上下文
     * @param rendererEvents     渲染事件回调接口
     * @param configAttributes   用于渲染的图像缓冲区属性
     * @param customizeGlDrawers 自定义渲染方式
     */
    @Override
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents, int[] configAttributes, RendererCommon.GlDrawer customizeGlDrawers) {
        if (mInitialized) {
            return;
        }
        mInitialized = true;
        super.init(sharedContext, rendererEvents, configAttributes, customizeGlDrawers);
    }

    /**
     * 释放 SurfaceView
     */
    @Override
    public void release() {
        super.release();
        // Cleared only after super.release() returns, which lets a later init run the full setup
        // again.
        mInitialized = false;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        super.onFrame(frame);
    }
}
