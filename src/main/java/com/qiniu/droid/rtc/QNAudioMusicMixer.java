package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;

/**
 * 混音管理类
 */
public interface QNAudioMusicMixer {

    /**
     * 开始混音
     *
     * @return 是否执行成功
     */
    boolean start();

    /**
     * 开始混音
     *
     * @param loopTimes 设置播放重复次数
     * @return 是否执行成功
     */
    boolean start(int loopTimes);

    /**
     * 停止混音
     *
     * @return 是否执行成功
     */
    boolean stop();

    /**
     * 暂停混音
     *
     * @return 是否执行成功
     */
    boolean pause();

    /**
     * 恢复播放混音
     *
     * @return 是否执行成功
     */
    boolean resume();

    /**
     * 跳转到指定位置
     *
     * @param timeUs 指定混音播放位置，单位为微秒
     * @return 是否执行成功
     */
    boolean seekTo(long timeUs);

    /**
     * 设置混音音量
     *
     * @param volume 背景音乐音量
     */
    void setMixingVolume(float volume);

    /**
     * 获取混音音量
     *
     * @return 背景音乐音量
     */
    float getMixingVolume();

    /**
     * 设置开始混音的起始位置
     *
     * @param position 设置混音起始点所在位置
     */
    void setStartPosition(long position);

    /**
     * 获取混音起始点
     *
     * @return 混音起始点所在位置
     */
    long getStartPosition();

    /**
     * 获取当前播放位置
     *
     * @return 当前播放位置
     */
    long getCurrentPosition();


    /**
     * 获取混音文件的总时长
     *
     * @param filePath 音频文件地址
     * @return 音频文件总时长
     */
    static long getDuration(String filePath) {
        // Static so a file's duration can be read without creating a mixer; the lookup is
        // delegated to RTCAudioMusicMixer.
        return RTCAudioMusicMixer.getDuration(filePath);
    }
}
