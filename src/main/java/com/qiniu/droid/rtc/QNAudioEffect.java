/*
 * Holds an effect's ID and file path, both fixed at construction, plus a mutable loop count that
 * native code reads through the annotated getters.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 音效，由 {@link QNAudioEffectMixer#createAudioEffect(int, String)} 创建
 */
public class QNAudioEffect {
    private final int mId;
    private final String mFilePath;
    private int mLoopCount = 1;

    public QNAudioEffect(int id, String filePath) {
        mId = id;
        mFilePath = filePath;
    }

    /**
     * 获取音效 ID
     */
    @CalledByNative
    public int getID() {
        return mId;
    }

    /**
     * 获取音效文件路径
     */
    @CalledByNative
    public String getFilePath() {
        return mFilePath;
    }

    /**
     * 获取循环次数
     */
    @CalledByNative
    public int getLoopCount() {
        return mLoopCount;
    }

    /**
     * 设置循环次数，默认 1 次
     *
     * @param loopCount 循环次数
     */
    public void setLoopCount(int loopCount) {
        // The count is stored without a range check, so zero or negative values are kept as given.
        mLoopCount = loopCount;
    }
}
