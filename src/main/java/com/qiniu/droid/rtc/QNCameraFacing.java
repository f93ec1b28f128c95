package com.qiniu.droid.rtc;

/**
 * 摄像头朝向
 */
public enum QNCameraFacing {
    /**
     * 前置摄像头
     */
    FRONT,
    /**
     * 后置摄像头
     */
    BACK
}
