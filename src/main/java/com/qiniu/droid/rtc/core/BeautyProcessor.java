/*
 * Applies per-frame effects to a camera texture. processFrame either returns the input untouched,
 * or renders it into an owned RGBA texture through a framebuffer, running the beauty filter or a
 * plain transformed copy and then drawing the watermark on top. The setting reference is volatile
 * so it can be replaced from any thread. The renderer, shaders, texture and framebuffer belong to
 * the GL thread, are created lazily on the first frame that needs them, and are freed by
 * release().
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.graphics.Matrix;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.qiniu.droid.beauty.BeautyConfig;
import com.qiniu.droid.beauty.BeautyRenderer;
import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.utils.GlUtil;

import java.nio.FloatBuffer;

import org.webrtc.GlShader;
import org.webrtc.RendererCommon;

/**
 * Per-frame effects of the camera track: the native beauty filter and the watermark. Settings may
 * change on any thread; processFrame and release run on the capture (GL) thread.
 */
public class BeautyProcessor {
    /**
     * Passes positions through and multiplies texture coordinates by tex_mat, so the copy path
     * applies the frame's transform.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 tex_mat;\n"
                    + "attribute vec4 aPosition;\n"
                    + "attribute vec4 aTextureCoord;\n"
                    + "varying vec2 vTextureCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = aPosition;\n"
                    + "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n"
                    + "}\n";
    /**
     * Full-viewport triangle strip in clip space; TEX_COORDS lists matching corners in the same
     * order, e.g. (-1,-1) samples (0,0) and (1,1) samples (1,1).
     */
    private static final FloatBuffer QUAD = GlUtil.createFloatBuffer(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
    private static final FloatBuffer TEX_COORDS = GlUtil.createFloatBuffer(new float[]{0, 0, 1, 0, 0, 1, 1, 1});

    private final Context context;
    private final WaterMarkProcessor waterMarkProcessor = new WaterMarkProcessor();
    /**
     * Volatile so a setting written on another thread becomes visible to the GL thread.
     */
    private volatile QNBeautySetting beautySetting;
    /**
     * Created on the first frame with beauty on and released on the first frame with it off.
     */
    private BeautyRenderer beautyRenderer;
    // Copy shaders for 2D (index 0) and OES (index 1) input.
    private final GlShader[] copyShaders = new GlShader[2];
    /**
     * Zero means not allocated; prepareOutput uses outputTexture == 0 as that marker.
     */
    private int frameBuffer;
    private int outputTexture;
    /**
     * Size of the current allocation; zero before the first frame and after release(), which
     * forces the next frame to reallocate.
     */
    private int outputWidth;
    private int outputHeight;

    public BeautyProcessor(Context context) {
        this.context = context;
    }

    /**
     * Null or a disabled setting turns beauty off; the values are applied from the next frame.
     */
    public void setBeauty(QNBeautySetting setting) {
        beautySetting = setting;
    }

    public void setWaterMark(QNVideoWaterMark waterMark) {
        waterMarkProcessor.setWaterMark(waterMark);
    }

    /**
     * Applies beauty and the watermark to one frame. With neither on it returns textureId as it is.
     * Otherwise it returns a 2D (RGB) texture of the same size holding the frame with transform
     * already applied (beauty drawn by the filter into the bound framebuffer), and the watermark
     * drawn for a frame shown with this rotation and output transform.
     */
    public int processFrame(int textureId, boolean oes, int width, int height, int rotation, boolean front,
                            Matrix transform, Matrix outputTransform) {
        // Read once so the whole frame uses a single setting, even if another thread swaps it
        // mid-frame.
        QNBeautySetting setting = beautySetting;
        boolean beauty = BeautyConfig.enabled && setting != null && setting.isEnabled();
        // Drops the filter as soon as beauty is off, even while a watermark still needs the output
        // texture.
        if (!beauty && beautyRenderer != null) {
            beautyRenderer.release();
            beautyRenderer = null;
        }
        if (!beauty && !waterMarkProcessor.hasWaterMark()) {
            return textureId;
        }
        // True on the first frame and on every size change, e.g. 1280x720 followed by 720x1280.
        boolean resized = prepareOutput(width, height);
        // Both the beauty and the copy paths draw into outputTexture through this framebuffer,
        // with the viewport matching the frame.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glViewport(0, 0, width, height);
        if (beauty) {
            if (beautyRenderer == null) {
                beautyRenderer = new BeautyRenderer();
                // A fresh renderer has not been given any size yet, so resized is forced to make
                // onSurfaceChanged run even when the texture size is unchanged.
                beautyRenderer.onSurfaceCreated(context, 2, 0);
                resized = true;
            }
            if (resized) {
                beautyRenderer.onSurfaceChanged(context, width, height);
            }
            // Levels are pushed on every frame, so a newly set QNBeautySetting takes effect on the
            // next frame.
            beautyRenderer.setBeautify(setting.getSmoothLevel());
            beautyRenderer.setWhiten(setting.getWhiten());
            beautyRenderer.setRedden(setting.getRedden());
            beautyRenderer.processTexture(textureId, width, height, front ? 1 : 0);
        } else {
            // Without beauty, a watermark still needs the frame in outputTexture, so the input is
            // drawn there with its transform.
            copy(textureId, oes, transform);
        }
        // Drawn after the frame so it lands on top of it.
        waterMarkProcessor.draw(width, height, rotation, outputTransform);
        // Restores the default framebuffer so later drawing by the caller is not redirected.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return outputTexture;
    }

    /**
     * Creates the output texture and its framebuffer, and sizes them; true when (re)sized.
     */
    private boolean prepareOutput(int width, int height) {
        if (outputTexture == 0) {
            // The texture and framebuffer are created once and reused across size changes.
            outputTexture = org.webrtc.GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            int[] ids = new int[1];
            GLES20.glGenFramebuffers(1, ids, 0);
            frameBuffer = ids[0];
        }
        if (width == outputWidth && height == outputHeight) {
            return false;
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, outputTexture);
        // A null pixel pointer allocates storage without uploading data; the contents stay
        // undefined until the frame is drawn.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D,
                outputTexture, 0);
        outputWidth = width;
        outputHeight = height;
        return true;
    }

    private void copy(int textureId, boolean oes, Matrix transform) {
        int index = oes ? 1 : 0;
        if (copyShaders[index] == null) {
            // Each input kind's shader is compiled on first use and cached; OES input needs the
            // extension directive and samplerExternalOES.
            copyShaders[index] = new GlShader(VERTEX_SHADER,
                    (oes ? "#extension GL_OES_EGL_image_external : require\n" : "")
                            + "precision mediump float;\n"
                            + "varying vec2 vTextureCoord;\n"
                            + "uniform " + (oes ? "samplerExternalOES" : "sampler2D") + " uTexture;\n"
                            + "void main() {\n"
                            + "    gl_FragColor = texture2D(uTexture, vTextureCoord);\n"
                            + "}\n");
        }
        GlShader shader = copyShaders[index];
        int target = oes ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D;
        shader.useProgram();
        // Converts the Android 3x3 Matrix into the 4x4 float array that tex_mat expects.
        GLES20.glUniformMatrix4fv(shader.getUniformLocation("tex_mat"), 1, false,
                RendererCommon.convertMatrixFromAndroidGraphicsMatrix(transform), 0);
        int position = shader.getAttribLocation("aPosition");
        int texCoord = shader.getAttribLocation("aTextureCoord");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, TEX_COORDS);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(target, textureId);
        // Sampler unit 0 matches the texture unit activated above.
        GLES20.glUniform1i(shader.getUniformLocation("uTexture"), 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glBindTexture(target, 0);
    }

    /**
     * Releases the filter, the watermark and the output texture. Runs on the GL thread; a second
     * call finds nothing left to release.
     */
    public void release() {
        // Every handle is reset after freeing, so a second call does nothing, and zeroed sizes
        // make a later processFrame reallocate.
        if (beautyRenderer != null) {
            beautyRenderer.release();
            beautyRenderer = null;
        }
        waterMarkProcessor.release();
        for (int i = 0; i < copyShaders.length; i++) {
            if (copyShaders[i] != null) {
                copyShaders[i].release();
                copyShaders[i] = null;
            }
        }
        if (outputTexture != 0) {
            GLES20.glDeleteTextures(1, new int[]{outputTexture}, 0);
            GLES20.glDeleteFramebuffers(1, new int[]{frameBuffer}, 0);
            outputTexture = 0;
            frameBuffer = 0;
            outputWidth = 0;
            outputHeight = 0;
        }
    }
}
