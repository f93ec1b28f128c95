/*
 * Places one track on the merged canvas of a transcoding stream by track ID, position, layer
 * order, size, scale mode and whether SEI data is inserted. Setters store values unchecked,
 * getters are marked as called from native code, and toJsonObject turns the same settings into a
 * JSON object with short keys.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

/**
 * 转码直播合流布局设置
 */
public class QNTranscodingLiveStreamingTrack {
    private String mTrackID;
    private int mX;
    private int mY;
    private int mZOrder;
    private int mWidth;
    private int mHeight;
    /**
     * Defaults to ASPECT_FILL; if setRenderMode is given null, toJsonObject leaves the stretchMode
     * key out.
     */
    private QNRenderMode mRenderMode = QNRenderMode.ASPECT_FILL;
    private boolean mSEIEnabled;

    @CalledByNative
    public String getTrackID() {
        return mTrackID;
    }

    /**
     * 视频流Track ID
     *
     * @param trackID trackID 号
     */
    public void setTrackID(String trackID) {
        this.mTrackID = trackID;
    }

    @CalledByNative
    public int getX() {
        return mX;
    }

    /**
     * 视频在画布上的位置。
     *
     * @param x 视频在画布上的 x 轴位置
     */
    public void setX(int x) {
        this.mX = x;
    }

    @CalledByNative
    public int getY() {
        return mY;
    }

    /**
     * 视频在画布上的位置。
     *
     * @param y 视频在画布上的 y 轴位置
     */
    public void setY(int y) {
        this.mY = y;
    }

    @CalledByNative
    public int getZOrder() {
        return mZOrder;
    }

    /**
     * 视频所在图层位置。
     *
     * @param zOrder 视频所在图层位置
     */
    public void setZOrder(int zOrder) {
        this.mZOrder = zOrder;
    }

    @CalledByNative
    public int getWidth() {
        return mWidth;
    }

    /**
     * 视频在合流画布上的展示宽度。
     *
     * @param width 视频在合流画布上的展示宽度
     */
    public void setWidth(int width) {
        this.mWidth = width;
    }

    @CalledByNative
    public int getHeight() {
        return mHeight;
    }

    /**
     * 视频在合流画布上的展示高度。
     *
     * @param height 视频在合流画布上的展示高度
     */
    public void setHeight(int height) {
        this.mHeight = height;
    }

    @CalledByNative
    public QNRenderMode getRenderMode() {
        return mRenderMode;
    }

    /**
     * 尺寸缩放模式，默认 ASPECT_FILL
     *
     * @param renderMode 尺寸缩放模式
     */
    public void setRenderMode(QNRenderMode renderMode) {
        mRenderMode = renderMode;
    }

    @CalledByNative
    public boolean isSEIEnabled() {
        return mSEIEnabled;
    }

    /**
     * 当前视频流是否开启 SEI 数据插入
     *
     * @param SEIEnabled 是否开启 SEI 数据插入
     */
    public void setSEIEnabled(boolean SEIEnabled) {
        this.mSEIEnabled = SEIEnabled;
    }

    /**
     * Produces keys trackid, stretchMode, x, y, z, w, h and supportsei, with stretchMode present
     * only when a render mode is set.
     */
    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "trackid", getTrackID());
        // Needed because getMode is called on the mode; without this check a null render mode
        // would throw NullPointerException instead of just omitting the key.
        if (getRenderMode() != null) {
            JsonUtils.put(jsonObject, "stretchMode", getRenderMode().getMode());
        }
        JsonUtils.put(jsonObject, "x", getX());
        JsonUtils.put(jsonObject, "y", getY());
        JsonUtils.put(jsonObject, "z", getZOrder());
        JsonUtils.put(jsonObject, "w", getWidth());
        JsonUtils.put(jsonObject, "h", getHeight());
        // Written as a boolean that stays false unless setSEIEnabled(true) was called.
        JsonUtils.put(jsonObject, "supportsei", isSEIEnabled());
        return jsonObject;
    }
}
