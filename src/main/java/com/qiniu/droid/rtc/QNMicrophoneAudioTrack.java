package com.qiniu.droid.rtc;

/**
 * 麦克风音频轨道
 */
public interface QNMicrophoneAudioTrack extends QNLocalAudioTrack {

    /**
     * 创建混音对象（已废弃，请使用 {@link #createAudioMusicMixer}）
     *
     * @param musicFile 音乐文件路径
     * @param listener  混音状态回调
     * @return 混音对象，文件为 null 时返回 null
     */
    QNAudioMixer createAudioMixer(String musicFile, QNAudioMixerListener listener);

    /**
     * 创建音乐混音对象
     *
     * @param musicFile 音乐文件路径
     * @param listener  音乐混音状态回调
     * @return 音乐混音对象
     */
    QNAudioMusicMixer createAudioMusicMixer(String musicFile, QNAudioMusicMixerListener listener);

    /**
     * 创建音效混音对象
     *
     * @param listener 音效混音状态回调
     * @return 音效混音对象
     */
    QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener listener);

    /**
     * 设置是否开启耳返
     *
     * @param enabled 是否开启
     */
    void setEarMonitorEnabled(boolean enabled);

    /**
     * 是否开启了耳返
     */
    boolean isEarMonitorEnabled();

    /**
     * 设置麦克风事件回调
     *
     * @param listener 麦克风事件回调
     */
    void setMicrophoneEventListener(QNMicrophoneEventListener listener);

    /**
     * 设置本地播放（耳返/混音）音量
     *
     * @param volume 音量
     */
    void setPlayingVolume(float volume);
}
