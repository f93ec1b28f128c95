/*
 * Static wrappers used by the beauty renderer, each forwarding its arguments unchanged to one
 * private native method and returning its result. No state is kept and no argument is checked on
 * the Java side. Any call fails with UnsatisfiedLinkError unless a native library providing these
 * symbols has already been loaded. The order of calls is decided by the caller and by native code.
 */
package com.qiniu.droid.beauty;

import android.content.Context;

/**
 * JNI bridge to the native beauty filter, used by BeautyRenderer.
 */
class JNIControl {

    static void setGLES(int version) {
        nativeSetGLES(version);
    }

    static void onSurfaceCreated(Context context, int filterType) {
        nativeOnSurfaceCreated(context, filterType);
    }

    static void onSurfaceChanged(int width, int height) {
        nativeOnSurfaceChanged(width, height);
    }

    /**
     * Returns whatever texture name native code reports; nothing here checks it against zero.
     */
    static int getOutputTexture() {
        return nativeGetOutputTexture();
    }

    static void setCurrentDirection(int direction) {
        nativeSetCurrentDirection(direction);
    }

    static void reInit() {
        nativeReInit();
    }

    static void setSurfaceTextureID(int oesTexture) {
        nativeSetSurfaceTextureID(oesTexture);
    }

    /**
     * Input and output sizes are passed separately and are not compared here, so native code
     * receives them exactly as given.
     */
    static void processThrough(int target, int inputWidth, int inputHeight, int outputWidth, int outputHeight,
                               int cameraFacing) {
        nativeProcessThrough(target, inputWidth, inputHeight, outputWidth, outputHeight, cameraFacing);
    }

    static void setIsPortraitDisplay(boolean isPortraitDisplay) {
        nativeSetIsPortraitDisplay(isPortraitDisplay);
    }

    /**
     * No clamping here; beauty levels documented as 0~1 reach native code as given, and the same
     * holds for whiten and redden.
     */
    static void setBeautify(float level) {
        nativeSetBeautify(level);
    }

    static void setWhiten(float whiten) {
        nativeSetWhiten(whiten);
    }

    static void setRedden(float redden) {
        nativeSetRedden(redden);
    }

    private static native void nativeSetGLES(int version);

    private static native void nativeOnSurfaceCreated(Context context, int filterType);

    private static native void nativeOnSurfaceChanged(int width, int height);

    private static native int nativeGetOutputTexture();

    private static native void nativeSetCurrentDirection(int direction);

    private static native void nativeReInit();

    private static native void nativeSetSurfaceTextureID(int oesTexture);

    private static native void nativeProcessThrough(int target, int inputWidth, int inputHeight, int outputWidth,
                                                    int outputHeight, int cameraFacing);

    private static native void nativeSetIsPortraitDisplay(boolean isPortraitDisplay);

    private static native void nativeSetBeautify(float level);

    private static native void nativeSetWhiten(float whiten);

    private static native void nativeSetRedden(float redden);
}
