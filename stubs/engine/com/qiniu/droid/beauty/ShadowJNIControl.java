// Stand-in for the native beauty filter behind JNIControl: keeps the values set and hands out an
// output texture id.
package com.qiniu.droid.beauty;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(JNIControl.class)
public class ShadowJNIControl {
    public static int glesVersion, filterType, width, height, direction, surfaceTexture, processed, outputTexture;
    public static boolean portrait;
    public static float beautify, whiten, redden;

    @Implementation
    protected static void nativeSetGLES(int version) {
        glesVersion = version;
    }

    @Implementation
    protected static void nativeOnSurfaceCreated(Context context, int type) {
        filterType = type;
        outputTexture = 0;
    }

    @Implementation
    protected static void nativeOnSurfaceChanged(int w, int h) {
        width = w;
        height = h;
        outputTexture = 1000 + w;
    }

    @Implementation
    protected static int nativeGetOutputTexture() {
        return outputTexture;
    }

    @Implementation
    protected static void nativeSetCurrentDirection(int value) {
        direction = value;
    }

    @Implementation
    protected static void nativeReInit() {
        processed = 0;
    }

    @Implementation
    protected static void nativeSetSurfaceTextureID(int texture) {
        surfaceTexture = texture;
    }

    /**
     * Every argument is ignored and only the call is counted, so no frame is filtered or drawn,
     * whereas the native filter renders the input texture with the beauty settings applied.
     */
    @Implementation
    protected static void nativeProcessThrough(int target, int inputWidth, int inputHeight, int outputWidth, int outputHeight, int facing) {
        processed++;
    }

    @Implementation
    protected static void nativeSetIsPortraitDisplay(boolean value) {
        portrait = value;
    }

    @Implementation
    protected static void nativeSetBeautify(float level) {
        beautify = level;
    }

    @Implementation
    protected static void nativeSetWhiten(float value) {
        whiten = value;
    }

    @Implementation
    protected static void nativeSetRedden(float value) {
        redden = value;
    }
}
