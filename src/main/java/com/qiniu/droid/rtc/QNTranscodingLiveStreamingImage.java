/*
 * Describes one overlay picture, used as a watermark or background, by its URL and a rectangle of
 * position and size. isValidate accepts it only with positive width and height and a non-empty
 * URL, and toJsonObject writes the same five values under short keys.
 */
package com.qiniu.droid.rtc;

import android.text.TextUtils;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

/**
 * 水印/背景图设置
 */
public class QNTranscodingLiveStreamingImage {
    private String mUrl;
    private int mX;
    private int mY;
    private int mWidth;
    private int mHeight;

    @CalledByNative
    public String getUrl() {
        return mUrl;
    }

    /**
     * 设置图片地址
     *
     * @param url 图片地址
     */
    public void setUrl(String url) {
        this.mUrl = url;
    }

    @CalledByNative
    public int getX() {
        return mX;
    }

    /**
     * 设置图片Rect 起始点 X 轴位置
     *
     * @param x 起始点 X 轴位置
     */
    public void setX(int x) {
        this.mX = x;
    }

    @CalledByNative
    public int getY() {
        return mY;
    }

    /**
     * 设置图片Rect 起始点 Y 轴位置
     *
     * @param y 起始点 Y 轴位置
     */
    public void setY(int y) {
        this.mY = y;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    /**
     * 设置图片宽度
     *
     * @param width 图片宽度
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    /**
     * 设置图片高度
     *
     * @param height 图片高度
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    /**
     * 检查水印 / 背景图是否合法
     *
     * @return 返回合法性检验结果
     */
    public boolean isValidate() {
        // For example width 100 and height 0 fails even with a URL set, and a null URL fails
        // because TextUtils.isEmpty treats null as empty. X and Y are not checked, so negative
        // offsets pass.
        return getWidth() > 0 && getHeight() > 0 && !TextUtils.isEmpty(getUrl());
    }

    /**
     * Writes keys w, h, x, y and url; it does not call isValidate, so an image that fails that
     * check is serialised as is.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "url", getUrl());
        return jsonObject;
    }
}
