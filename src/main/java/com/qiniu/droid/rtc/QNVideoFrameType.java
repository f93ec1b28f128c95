package com.qiniu.droid.rtc;

/**
 * 视频帧数据类型
 */
public enum QNVideoFrameType {
    /**
     * NV21 格式的 YUV 数据
     */
    YUV_NV21,
    /**
     * RGB 纹理
     */
    TEXTURE_RGB,
    /**
     * OES 纹理
     */
    TEXTURE_OES
}
