// Stand-in for the WebRTC fork used by the SDK: renderer types and GL <-> android.graphics matrix conversion.
package org.webrtc;

import android.graphics.Matrix;

public class RendererCommon {
    public interface RendererEvents {
    }

    public interface GlDrawer {
    }

    /**
     * This stub has only SCALE_ASPECT_FILL, while WebRTC also has SCALE_ASPECT_FIT and
     * SCALE_ASPECT_BALANCED.
     */
    public enum ScalingType { SCALE_ASPECT_FILL }

    /** 4x4 column-major GL matrix to a 3x3 Matrix, dropping the z row and column. */
    public static Matrix convertMatrixToAndroidGraphicsMatrix(float[] m) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[]{
                m[0], m[4], m[12],
                m[1], m[5], m[13],
                m[3], m[7], m[15]});
        return matrix;
    }

    /** 3x3 Matrix to a 4x4 column-major GL matrix with an identity z row and column. */
    public static float[] convertMatrixFromAndroidGraphicsMatrix(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        return new float[]{
                v[0], v[3], 0, v[6],
                v[1], v[4], 0, v[7],
                0, 0, 1, 0,
                v[2], v[5], 0, v[8]};
    }
}
