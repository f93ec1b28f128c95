/*
 * Holds one flag, read once at class load, that says whether the beauty feature is switched on.
 */
package com.qiniu.droid.beauty;

import com.qiniu.droid.rtc.utils.FeatureSwitchManager;

public class BeautyConfig {

    public static final boolean enabled = FeatureSwitchManager.getInstance().isBeautyEnabled();

}
