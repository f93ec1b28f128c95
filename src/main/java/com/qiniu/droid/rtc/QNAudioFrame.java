/*
 * Carries one chunk of audio: a buffer, the count of valid bytes in it and the format of those
 * bytes. All fields are set in a constructor, and there are no setters.
 */
package com.qiniu.droid.rtc;

import java.nio.ByteBuffer;

public class QNAudioFrame {
    /**
     * The buffer is kept by reference, so any later writes by the caller show through getData.
     */
    private ByteBuffer mData;
    /**
     * The count of valid bytes is stored apart from the buffer's own limit or capacity.
     */
    private int mSize;
    private int mBitsPerSample;
    private int mSampleRate;
    private int mNumberOfChannels;

    public QNAudioFrame(ByteBuffer data, int size, int bitsPerSample, int sampleRate, int numberOfChannels) {
        mData = data;
        mSize = size;
        mBitsPerSample = bitsPerSample;
        mSampleRate = sampleRate;
        mNumberOfChannels = numberOfChannels;
    }

    /**
     * Copies the three format values at construction, so later changes to audioFormat do not
     * affect the frame; a null format throws NullPointerException.
     */
    public QNAudioFrame(ByteBuffer data, int size, QNAudioFormat audioFormat) {
        mData = data;
        mSize = size;
        mBitsPerSample = audioFormat.getBitsPerSample();
        mSampleRate = audioFormat.getSampleRate();
        mNumberOfChannels = audioFormat.getChannels();
    }

    public ByteBuffer getData() {
        return mData;
    }

    public int getSize() {
        return mSize;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getNumberOfChannels() {
        return mNumberOfChannels;
    }
}
