package com.qiniu.droid.rtc;

/**
 * 常用的相机采集参数
 */
public class QNVideoCaptureConfigPreset {
    /**
     * 640x480，20 帧
     */
    public static final QNVideoCaptureConfig CAPTURE_640x480 = new QNVideoCaptureConfig(640, 480, 20);
}
