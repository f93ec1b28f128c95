/*
 * Holds one image source, which is a bitmap, an Android resource id or a file path, together with
 * an optional target size, and decodes it on request. Each setter stores its source and clears the
 * other two, so the most recent setter decides the source. getImageBitmap picks whichever source
 * is set and scales it. A stored positive size side takes priority over the requested one.
 */
package com.qiniu.droid.rtc.model;

import android.content.Context;
import android.graphics.Bitmap;

import com.qiniu.droid.rtc.utils.Assertions;

/**
 * 图片类
 */
public class QNImage {
    private static final String TAG = "QNImage";

    protected Context mContext;
    /**
     * -1 marks no resource id; setResourceID rejects negatives, so any stored id is zero or more.
     */
    protected int mResourceId = -1;
    protected String mResourcePath = null;
    protected Bitmap mResourceBitmap;
    /**
     * Zero, or any value up to zero, means unset, and getImageBitmap then uses the requested side
     * instead.
     */
    protected int mImageWidth = 0;
    protected int mImageHeight = 0;

    public QNImage(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("Illegal context.");
        }
        // Only the application context is kept, so the image does not hold on to the caller's
        // activity.
        mContext = ctx.getApplicationContext();
    }

    /**
     * 设置图片绝对路径
     *
     * @param absoluteResPath 绝对路径
     */
    public QNImage setResourcePath(String absoluteResPath) {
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
    public QNImage setResourceID(int resID) {
        if (resID < 0) {
            throw new IllegalArgumentException("Illegal resource id.");
        }
        mResourceId = resID;
        mResourcePath = null;
        mResourceBitmap = null;
        return this;
    }

    /**
     * 设置图片资源bitmap
     *
     * @param resBitmap 图片资源bitmap
     */
    public QNImage setResourceBitmap(Bitmap resBitmap) {
        if (resBitmap == null) {
            throw new IllegalArgumentException("Illegal resource bitmap");
        }
        mResourceBitmap = resBitmap;
        mResourceId = -1;
        mResourcePath = null;
        return this;
    }

    /**
     * Each side is chosen on its own: with setSize(0, 200) and a request of 640x480 the result is
     * 640x200. Returns null when no source is set.
     */
    public Bitmap getImageBitmap(int requestWidth, int requestHeight) {
        int width = mImageWidth > 0 ? mImageWidth : requestWidth;
        int height = mImageHeight > 0 ? mImageHeight : requestHeight;
        if (mResourceBitmap != null) {
            return Assertions.scaleBitmap(mResourceBitmap, width, height);
        } else if (mResourceId != -1) {
            return Assertions.decodeResource(mContext.getResources(), mResourceId, width, height);
        } else if (mResourcePath != null) {
            return Assertions.decodeFile(mResourcePath, width, height);
        }
        return null;
    }

    public boolean isValidate() {
        // True when any of the three sources is set; it does not check that the file or resource
        // can actually be decoded.
        return mResourceBitmap != null || mResourcePath != null || mResourceId != -1;
    }

    /**
     * Values are stored unchecked; a side of zero or less makes getImageBitmap fall back to the
     * requested side.
     */
    public QNImage setSize(int width, int height) {
        mImageWidth = width;
        mImageHeight = height;
        return this;
    }

    public int getWidth() {
        return mImageWidth;
    }

    public int getHeight() {
        return mImageHeight;
    }
}
