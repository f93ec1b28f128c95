/*
 * Reports which optional features this build contains through one shared instance; both answers
 * are fixed at true.
 */
package com.qiniu.droid.rtc.utils;

/**
 * Features compiled into this build. Both the beauty filter and the audio mix module are present.
 */
public class FeatureSwitchManager {
    /**
     * Created eagerly when the class loads.
     */
    private static final FeatureSwitchManager INSTANCE = new FeatureSwitchManager();

    private FeatureSwitchManager() {
    }

    public static FeatureSwitchManager getInstance() {
        return INSTANCE;
    }

    public boolean isBeautyEnabled() {
        return true;
    }

    public boolean isAudioMixAvailable() {
        return true;
    }
}
