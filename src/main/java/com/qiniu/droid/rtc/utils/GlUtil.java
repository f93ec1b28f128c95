/*
 * Holds shared OpenGL ES helpers and state: a GL error check that logs, a builder for direct float
 * buffers, an identity matrix and a shared lock object. The static block fills the matrix and
 * creates the lock before any member is used.
 */
package com.qiniu.droid.rtc.utils;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL es 工具类.
 */
public class GlUtil {
    private static int glVersion = 2;
    private static boolean debugEnabled = false;
    /**
     * Shared by every caller; writing into it would change the identity matrix for all of them.
     */
    public static final float[] identityMatrix = new float[16];
    public static Object lock;

    static {
        // Sets the diagonal to 1 and every other element to 0.
        Matrix.setIdentityM(identityMatrix, 0);
        lock = new Object();
    }

    // Checks for OpenGL errors; logs and returns false if one is found.
    public static boolean checkGlError(String op) {
        // Each glGetError call returns and clears only one error flag, so other errors may still
        // be pending.
        int error = GLES20.glGetError();
        boolean result = true;
        if (error != GLES20.GL_NO_ERROR) {
            result = false;
            // Logged in hex; for example GL_INVALID_OPERATION (1282) prints as 0x502.
            RtcLog.error("GlUtil", op + ": glError 0x" + Integer.toHexString(error));
        }
        return result;
    }

    /**
     * Allocate a GL buffer and fill it with the given float[].
     * @return GL buffer is returned.
     */
    public static FloatBuffer createFloatBuffer(float[] array) {
        // Four bytes per float, so 16 floats take 64 bytes. Native order matches what GL reads,
        // and position 0 lets it start at the beginning.
        ByteBuffer bb = ByteBuffer.allocateDirect(array.length * 4);
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(array);
        fb.position(0);
        return fb;
    }

}
