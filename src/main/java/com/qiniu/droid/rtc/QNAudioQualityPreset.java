package com.qiniu.droid.rtc;

/**
 * Shared audio quality presets.
 */
public class QNAudioQualityPreset {
    /**
     * 48 kHz, mono, 16 bits, 64 kbps.
     */
    public static final QNAudioQuality STANDARD = new QNAudioQuality(48000, 1, 16, 64);
}
