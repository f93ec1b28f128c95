/*
 * Extends the image holder with watermark settings: a relative size, a relative position and an
 * alpha value, each range-checked by its setter. getWatermarkBitmap first fixes the pixel size,
 * taken from setSize or else from the source's natural size. It shrinks that size to fit the
 * background frame and stores the result back into the image size fields. Only then does it decode
 * or scale the source to that size. Setters return this so calls chain.
 */
package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.qiniu.droid.rtc.utils.Assertions;

import org.json.JSONException;
import org.json.JSONObject;

public class QNVideoWaterMark extends QNImage {
    private static final String TAG = "QNVideoWaterMark";

    /**
     * @brief 水印的相对大小
     */
    public enum SIZE {
        /**
         * Each value is passed to setRelativeSize(float), so all three lie inside its (0, 1]
         * range.
         */
        LARGE(0.4f),
        MEDIUM(0.3f),
        SMALL(0.2f);

        private float mValue;

        SIZE(float value) {
            mValue = value;
        }

        public float getValue() {
            return mValue;
        }
    }

    /**
     * Defaults to 255, the top of the range setAlpha accepts.
     */
    private int mAlpha = 255;
    /**
     * Stays zero until a size is set; both setters accept only values above zero, so zero marks an
     * unset size.
     */
    private float mRelativeSize = 0f;
    /**
     * Each coordinate is kept within [0, 1] by setRelativePosition and starts at 0.
     */
    private float mWaterMarkX = 0f;
    private float mWaterMarkY = 0f;

    public QNVideoWaterMark(Context ctx) {
        super(ctx);
    }

    /**
     * 设置水印的相对尺寸
     *
     * @param size 尺寸枚举类型
     */
    public QNVideoWaterMark setRelativeSize(SIZE size) {
        setRelativeSize(size.getValue());
        return this;
    }

    /**
     * @brief 设置水印的相对尺寸
     * @param ratio 预设的相对大小，取值范围为(0.0, 1.0]
     */
    public QNVideoWaterMark setRelativeSize(float ratio) {
        if (ratio <= 0.0f || ratio > 1.0f) {
            throw new IllegalArgumentException("size values MUST be (0.0f-1.0f]");
        }
        mRelativeSize = ratio;
        return this;
    }

    /**
     * 设置图片绝对路径
     *
     * @param absoluteResPath 绝对路径
     */
    @Override
    public QNVideoWaterMark setResourcePath(String absoluteResPath) {
        // Same checks and clearing as the base class; overriding narrows the return type so
        // chained calls keep the watermark setters.
        if (absoluteResPath == null) {
            throw new IllegalArgumentException("Illegal resource path.");
        }
        mResourcePath = absoluteResPath;
        mResourceId = -1;
        mResourceBitmap = null;
        return this;
    }

    /**
     * 设置图片所在资源id
     *
     * @param resID 图片所在资源id
     */
    @Override
    public QNVideoWaterMark setResourceID(int resID) {
        if (resID < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        mResourceId = resID;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    /**
     * 设置图片bitmap
     *
     * @param resBitmap 图片bitmap
     */
    @Override
    public QNVideoWaterMark setResourceBitmap(Bitmap resBitmap) {
        if (resBitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = resBitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    /**
     * @brief 设置水印的相对位置
     * @param x 水平方向的相对位置，取值范围为[0.0f-1.0f]
     * @param y 垂直方向的相对位置，取值范围为[0.0f-1.0f]
     */
    public QNVideoWaterMark setRelativePosition(float x, float y) {
        // Both ends are inclusive here, unlike setRelativeSize, which rejects zero.
        if (x < 0.0f || x > 1.0f || y < 0.0f || y > 1.0f) {
            throw new IllegalArgumentException("position values MUST be [0.0f-1.0f]");
        }
        mWaterMarkX = x;
        mWaterMarkY = y;
        return this;
    }

    /**
     * @brief 设置水印透明度
     * @param alpha 透明度，合法值为[0..255]
     */
    public QNVideoWaterMark setAlpha(int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha value should be [0...255]:" + alpha);
        }
        mAlpha = alpha;
        return this;
    }

    public int getAlpha() {
        return mAlpha;
    }

    public float getX() {
        return mWaterMarkX;
    }

    public float getY() {
        return mWaterMarkY;
    }

    public float getRelativeSize() {
        return mRelativeSize;
    }

    public Bitmap getWatermarkBitmap(int bgWidth, int bgHeight) {
        // This call overwrites mImageWidth and mImageHeight, so a later call starts from the
        // already fitted size and getWidth/getHeight report it.
        checkAndSetResolution(bgWidth, bgHeight);
        if (mResourceBitmap != null) {
            return Assertions.scaleBitmap(mResourceBitmap, mImageWidth, mImageHeight);
        } else if (mResourceId != -1) {
            return Assertions.decodeResource(mContext.getResources(), mResourceId, mImageWidth, mImageHeight);
        } else if (mResourcePath != null) {
            return Assertions.decodeFile(mResourcePath, mImageWidth, mImageHeight);
        }
        // Returns null when no source is set.
        return null;
    }

    private void checkAndSetResolution(int bgWidth, int bgHeight) {
        int width = 0;
        int height = 0;

        // A size from setSize is used only when both sides are positive; a single positive side is
        // ignored and the source's natural size is used instead.
        if (mImageWidth > 0 && mImageHeight > 0) {
            width = mImageWidth;
            height = mImageHeight;
        } else if (mResourceBitmap != null) {
            width = mResourceBitmap.getWidth();
            height = mResourceBitmap.getHeight();
        } else if (mResourceId != -1) {
            Point size = Assertions.getResourceSize(mContext.getResources(), mResourceId);
            width = size.x;
            height = size.y;
        } else if (mResourcePath != null) {
            Point size = Assertions.getFileSize(mResourcePath);
            width = size.x;
            height = size.y;
        }

        // When a side overflows, the side that overflows most is clamped and the other is scaled to
        // keep the aspect ratio. For example, 800x400 on 640x480 gives a width of 640 and a height
        // of 640/800*400 = 320.
        if (width > bgWidth || height > bgHeight) {
            // originalWidth is kept because width is reassigned before height is scaled from it.
            int originalWidth = width;
            // On equal ratios the width is clamped. For 300x900 on 640x480 the width ratio is
            // about 0.47 and the height ratio 1.875, so height becomes 480 and width 480/900*300 =
            // 160.
            boolean widthClamped = 1f * width / bgWidth >= 1f * height / bgHeight;
            width = widthClamped ? bgWidth : (int) (1f * bgHeight / height * width);
            height = !widthClamped ? bgHeight : (int) (1f * bgWidth / originalWidth * height);
        }

        mImageWidth = width;
        mImageHeight = height;
    }

    @Override
    public String toString() {
        // Only position and alpha are serialised, not size or source; on a JSONException the
        // exception text is returned in place of JSON.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("PositionX", mWaterMarkX);
            jsonObject.put("PositionY", mWaterMarkY);
            jsonObject.put("Alpha", mAlpha);
        } catch (JSONException e) {
            e.printStackTrace();
            return e.toString();
        }
        return jsonObject.toString();
    }
}
