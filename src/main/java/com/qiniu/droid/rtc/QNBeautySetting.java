/*
 * Three fixed beauty levels plus a mutable on/off flag. BeautyProcessor reads the flag and the
 * levels on every frame it processes, and it treats a disabled setting the same as null.
 */
package com.qiniu.droid.rtc;

/**
 * 美颜参数，各参数范围 0~1
 */
public class QNBeautySetting {
    private final float mSmoothLevel;
    private final float mWhiten;
    private final float mRedden;
    private boolean mEnabled = true;

    /**
     * 构造函数，创建后默认开启
     *
     * @param smoothLevel 磨皮程度
     * @param whiten      美白程度
     * @param redden      红润程度
     */
    public QNBeautySetting(float smoothLevel, float whiten, float redden) {
        // Values are stored without checking the documented 0~1 range.
        mSmoothLevel = smoothLevel;
        mWhiten = whiten;
        mRedden = redden;
    }

    /**
     * 是否开启美颜
     */
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * 设置是否开启美颜
     *
     * @param enable 是否开启
     */
    public void setEnable(boolean enable) {
        // The flag may change after the setting has been handed over; it is read on each processed
        // frame.
        mEnabled = enable;
    }

    public float getSmoothLevel() {
        return mSmoothLevel;
    }

    public float getWhiten() {
        return mWhiten;
    }

    public float getRedden() {
        return mRedden;
    }
}
