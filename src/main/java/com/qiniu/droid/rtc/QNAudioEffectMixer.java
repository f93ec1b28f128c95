package com.qiniu.droid.rtc;

/**
 * 音效接口，可以混音播放音效文件。
 */
public interface QNAudioEffectMixer {

    /**
     * 根据音效文件创建音效类
     *
     * @param audioEffectId 音效文件 ID
     * @param filePath      音效文件路径
     * @return 生成的音效类
     */
    QNAudioEffect createAudioEffect(int audioEffectId, String filePath);

    /**
     * 播放音效。
     *
     * @param audioEffectId 音效文件 ID
     * @return 是否执行成功
     */
    boolean start(int audioEffectId);

    /**
     * 停止播放音效。
     *
     * @param audioEffectId 音效文件 ID
     * @return 是否执行成功
     */
    boolean stop(int audioEffectId);

    /**
     * 暂停播放音效。
     *
     * @param audioEffectId 音效文件 ID
     * @return 是否执行成功
     */
    boolean pause(int audioEffectId);

    /**
     * 恢复播放音效。
     *
     * @param audioEffectId 音效文件 ID
     * @return 是否执行成功
     */
    boolean resume(int audioEffectId);

    /**
     * 停止播放所有音效。
     *
     * @return 是否执行成功
     */
    boolean stopAll();

    /**
     * 暂停播放所有音效。
     *
     * @return 是否执行成功
     */
    boolean pauseAll();

    /**
     * 恢复播放所有音效。
     *
     * @return 是否执行成功
     */
    boolean resumeAll();

    /**
     * 查询当前播放音效文件的位置。
     *
     * @param audioEffectId 音效文件 ID
     * @return 当前播放的位置
     */
    long getCurrentPosition(int audioEffectId);

    /**
     * 设置音效音量。
     *
     * @param audioEffectId 音效文件 ID
     * @param volume        音量范围：0~1
     */
    void setVolume(int audioEffectId, float volume);

    /**
     * 获取音效音量。
     *
     * @param audioEffectId 音效文件 ID
     * @return 当前音量，音量范围：0~1
     */
    float getVolume(int audioEffectId);

    /**
     * 设置所有音效音量。
     *
     * @param volume 音量范围：0~1
     */
    void setAllEffectsVolume(float volume);

}
