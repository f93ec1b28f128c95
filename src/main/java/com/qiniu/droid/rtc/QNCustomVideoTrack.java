package com.qiniu.droid.rtc;

/**
 * 自定义视频轨道，由开发者导入视频数据
 */
public interface QNCustomVideoTrack extends QNLocalVideoTrack {

    /**
     * 导入一帧视频数据
     *
     * @param frame 视频帧
     */
    void pushVideoFrame(QNVideoFrame frame);
}
