/*
 * Thin wrapper over the static JNIControl calls that run a native beauty filter on camera frames.
 * Call onSurfaceCreated first, on the GL thread, to pick the GLES version and create the native
 * surface. Then call onSurfaceChanged to size it and fetch its output texture, and processTexture
 * for each OES camera frame; the level setters can be called at any time. release resets the
 * native side only if onSurfaceCreated ran since the last release.
 */
package com.qiniu.droid.beauty;

import android.content.Context;

public final class BeautyRenderer {

    private int glesState = -1;

    private boolean initialized = false;
    private int outputTexture;

    public void onSurfaceCreated(Context context, int glesVersion, int typeOfQiNiuFilter){
        initialized = true;

        // Native setup runs only while glesState is -1, which release restores.
        if(glesState == -1) {
            // A glesVersion of 3 selects GLES 3; any other value, such as 1 or 2, falls back to
            // GLES 2.
            if (glesVersion == 3) {
                JNIControl.setGLES(3);
            } else {
                JNIControl.setGLES(2);
            }
            JNIControl.onSurfaceCreated(context, typeOfQiNiuFilter);
        }
    }

    public void onSurfaceChanged(Context context, int width, int height) {
        JNIControl.onSurfaceChanged(width, height);
        outputTexture = JNIControl.getOutputTexture();
        JNIControl.setCurrentDirection(1);
    }

    public void release(){
        // reInit is skipped when onSurfaceCreated has not run since the last release.
        if(initialized) {
            JNIControl.reInit();
        }
        initialized = false;
        glesState = -1;
    }

    public void processTexture(int oesTexName, int cameraWidth, int cameraHeight, int cameraFacing){
        JNIControl.setSurfaceTextureID(oesTexName);
        // The camera size is passed twice, so the output keeps the input dimensions.
        JNIControl.processThrough(0, cameraWidth, cameraHeight, cameraWidth, cameraHeight, cameraFacing);
    }

    public void setPortraitDisplay(boolean isPortraitDisplay) {
        JNIControl.setIsPortraitDisplay(isPortraitDisplay);
    }

    public void setBeautify(float beautifyLevel){
        JNIControl.setBeautify(beautifyLevel);
    }

    public void setWhiten(float whiten){
        JNIControl.setWhiten(whiten);
    }

    public void setRedden(float redden){
        JNIControl.setRedden(redden);
    }

}
