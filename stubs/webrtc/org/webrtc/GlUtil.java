// Stand-in for the WebRTC fork used by the SDK: GL texture helper over GLES20.
package org.webrtc;

import android.opengl.GLES20;

public class GlUtil {
    /** Generates a texture with linear filtering and edge clamping, bound to target. */
    public static int generateTexture(int target) {
        // No GL error check here, unlike WebRTC's generateTexture, which throws on one.
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glBindTexture(target, textures[0]);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        return textures[0];
    }
}
