/*
 * Bundles a GL texture id, its kind, its transform matrix and the handler of the thread that owns
 * the texture; create fills all four fields without checks.
 */
package com.qiniu.droid.rtc.model;

import android.os.Handler;

public class QNTexture {
    public int id;
    public TextureType type;
    public float[] transformMatrix;
    public Handler handler;

    public enum TextureType {
        OES,
        RGB
    }

    public static QNTexture create(int id, TextureType type, float[] transformMatrix, Handler handler) {
        QNTexture texture = new QNTexture();
        texture.id = id;
        texture.type = type;
        texture.transformMatrix = transformMatrix;
        texture.handler = handler;
        return texture;
    }
}
