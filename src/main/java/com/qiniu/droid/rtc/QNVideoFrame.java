/*
 * Carries one video frame, either as an NV21 byte buffer or as a GPU texture, plus size, rotation
 * and a nanosecond timestamp. Each factory method fills only the payload matching its kind and
 * leaves the other null, and every field stays public, so callers can change it afterwards.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNTexture;

public class QNVideoFrame {
    public QNVideoFrameType type;
    public byte[] buffer;
    public QNTexture texture;
    public int width;
    public int height;
    public int rotation;
    public long timestampNs;

    public static QNVideoFrame createFromNV21(byte[] nv21, int width, int height, int rotation, long timestampNs) {
        QNVideoFrame videoFrame = new QNVideoFrame();
        videoFrame.type = QNVideoFrameType.YUV_NV21;
        videoFrame.buffer = nv21;
        videoFrame.width = width;
        videoFrame.height = height;
        videoFrame.rotation = rotation;
        videoFrame.timestampNs = timestampNs;
        return videoFrame;
    }

    public static QNVideoFrame createFromTextureRGB(QNTexture texture, int width, int height, int rotation, long timestampNs) {
        QNVideoFrame videoFrame = new QNVideoFrame();
        // Any texture type other than RGB is recorded as TEXTURE_OES, so despite the method name
        // OES textures are accepted; a null texture throws NullPointerException here.
        if (texture.type == QNTexture.TextureType.RGB) {
            videoFrame.type = QNVideoFrameType.TEXTURE_RGB;
        } else {
            videoFrame.type = QNVideoFrameType.TEXTURE_OES;
        }
        videoFrame.texture = texture;
        videoFrame.width = width;
        videoFrame.height = height;
        videoFrame.rotation = rotation;
        videoFrame.timestampNs = timestampNs;
        return videoFrame;
    }

    @Override
    public String toString() {
        // The byte array is concatenated directly, so it prints as its type and identity hash
        // rather than its contents.
        return "QNVideoFrame{" +
                "type=" + type +
                ", buffer=" + buffer +
                ", texture=" + texture +
                ", width=" + width +
                ", height=" + height +
                ", rotation=" + rotation +
                ", timestampNs=" + timestampNs +
                '}';
    }
}
