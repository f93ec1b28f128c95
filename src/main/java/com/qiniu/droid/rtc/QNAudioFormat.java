/*
 * Mutable description of a PCM format: channel count, sample rate and bit depth. equals and
 * hashCode both use all three fields, so two formats with the same values are interchangeable as
 * map or set keys. The no-argument constructor leaves every field at zero for the setters to fill
 * in.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.HashUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class QNAudioFormat {

    public static final int SAMPLE_CHANNEL_MONO_COUNT = 1;
    public static final int SAMPLE_CHANNEL_STEREO_COUNT = 2;
    private int mChannels;
    private int mSampleRate;
    private int mBitsPerSample;

    public QNAudioFormat() {
    }

    /**
     * The argument order is channels, rate, bits, unlike QNAudioFrame, which takes bits, rate,
     * channels.
     */
    public QNAudioFormat(@Channel int channels, int sampleRate, int bits) {
        mChannels = channels;
        mSampleRate = sampleRate;
        mBitsPerSample = bits;
    }

    public int getBitsPerSample() {
        return mBitsPerSample;
    }

    public void setBitsPerSample(int bits) {
        this.mBitsPerSample = bits;
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.mSampleRate = sampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    public void setChannels(@Channel int channels) {
        this.mChannels = channels;
    }

    @Override
    public String toString() {
        return "QNAudioFormat{" +
                "mChannels=" + mChannels +
                ", mSampleRate=" + mSampleRate +
                ", mBitsPerSample=" + mBitsPerSample +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false; subclass instances with
        // equal fields also compare equal.
        if (o instanceof QNAudioFormat) {
            QNAudioFormat qnAudioFormat = (QNAudioFormat) o;
            return mBitsPerSample == qnAudioFormat.mBitsPerSample &&
                    mSampleRate == qnAudioFormat.mSampleRate &&
                    mChannels == qnAudioFormat.mChannels;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts from the seed 23 and folds in the same three fields that equals compares, so
        // equal formats always hash alike.
        int hashCode = 23;
        hashCode = HashUtil.combine(hashCode, mBitsPerSample);
        hashCode = HashUtil.combine(hashCode, mSampleRate);
        hashCode = HashUtil.combine(hashCode, mChannels);

        return hashCode;
    }

    /**
     * With SOURCE retention the marker is dropped at compile time, so channel values are never
     * checked at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Channel {
    }
}
