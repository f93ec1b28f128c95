/*
 * Each constant carries its transcoding string; FILL maps to "scaleToFit", so callers must use
 * getMode() and not name().
 */
package com.qiniu.droid.rtc;

/**
 * 合流画面的缩放模式
 */
public enum QNRenderMode {
    /**
     * 等比缩放并裁剪，填满画布
     */
    ASPECT_FILL("aspectFill"),
    /**
     * 等比缩放完整显示，可能留黑边
     */
    ASPECT_FIT("aspectFit"),
    /**
     * 拉伸填满画布，不保持比例
     */
    FILL("scaleToFit");

    private final String mMode;

    QNRenderMode(String mode) {
        mMode = mode;
    }

    /**
     * Value of the transcoding JSON key "stretchMode".
     */
    public String getMode() {
        return mMode;
    }
}
