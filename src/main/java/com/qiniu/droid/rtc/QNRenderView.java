package com.qiniu.droid.rtc;

/**
 * 视频渲染 View 的标记接口，由 {@link QNSurfaceView} 和 {@link QNTextureView} 实现
 */
public interface QNRenderView {
}
