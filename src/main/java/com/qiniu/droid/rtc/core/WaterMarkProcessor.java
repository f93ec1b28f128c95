/*
 * Draws a watermark image over the currently bound frame with OpenGL ES 2. Each draw first uploads
 * the watermark bitmap to a texture when it differs from the last upload. It then builds a vertex
 * matrix that shrinks and places a full-screen quad onto the watermark rectangle, and a texture
 * matrix that rotates and flips the sampled image. Finally it draws the quad with
 * premultiplied-alpha blending, scaled by the watermark's alpha. The shader, texture and cached
 * bitmap are created lazily on the GL thread and kept between draws until release.
 */
package com.qiniu.droid.rtc.core;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.utils.Assertions;
import com.qiniu.droid.rtc.utils.GlUtil;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import org.webrtc.GlShader;
import org.webrtc.RendererCommon;

/**
 * 按视频帧的方向与翻转，将水印纹理混合绘制到当前画面上
 */
public class WaterMarkProcessor {

    /**
     * Non-null means the attribute and uniform locations below are valid.
     */
    private GlShader shader;
    /**
     * Clip-space quad in triangle-strip order; the vertex matrix shrinks and moves it onto the
     * watermark rectangle, and the texture coordinates pair with the corners in the same order.
     */
    private final FloatBuffer vertexBuffer = GlUtil.createFloatBuffer(new float[]{
            -1.0f, -1.0f, // left bottom
            1.0f, -1.0f, // right bottom
            -1.0f, 1.0f, // left top
            1.0f, 1.0f,}); // 右上角

    /**
     * 指定上面顶点对应的 纹理值
     */
    private final FloatBuffer textureBuffer = GlUtil.createFloatBuffer(new float[]{
            0, 0, // left bottom
            1, 0, // right bottom
            0, 1, // left top
            1, 1,}); // 右上角
    private int positionLocation;
    private int vertexMatrixLocation;
    private int textureMatrixLocation;
    private int texCoordLocation;
    private int textureLocation;
    private int opacityLocation;
    /**
     * GL texture name, 0 when none exists; it is generated once, and every later upload reuses it.
     */
    private int textureId;
    /**
     * Null disables drawing entirely.
     */
    private QNVideoWaterMark watermark;
    /**
     * Private copy of the last uploaded image, compared with the next one so that an unchanged
     * image is not uploaded again.
     */
    private Bitmap lastBitmap;

    public void setWaterMark(QNVideoWaterMark qnWaterMark) {
        watermark = qnWaterMark;
    }

    /**
     * draw checks only that a watermark is set, not isValidate.
     */
    public boolean hasWaterMark() {
        return watermark != null && watermark.isValidate();
    }

    /**
     * Must run on the GL thread with the target viewport bound. Does nothing without a watermark;
     * transform is read only for an exact -1 scale on either axis.
     */
    public void draw(int vpWidth, int vpHeight, int orientation, Matrix transform) {
        if (watermark == null) {
            return;
        }
        // Upload comes first: it resolves the watermark's size, which the matrices use. For a 90 or
        // 270 turn the bitmap is requested with width and height swapped.
        if (!uploadWaterMarkBitmap(
                isQuarterTurn(orientation) ? vpHeight : vpWidth,
                isQuarterTurn(orientation) ? vpWidth : vpHeight)) {
            return;
        }
        // Both matrices take the same flip flags, which keeps the placement and the image
        // orientation in step.
        Matrix vertexMatrix = buildWaterMarkMatrix(vpWidth, vpHeight, orientation, isFlippedY(transform), isFlippedX(transform));
        Matrix texMatrix = buildTextureMatrix(orientation, isFlippedY(transform), isFlippedX(transform));

        // now draw the watermark
        bindVertexData(vertexMatrix, texMatrix);
        GlUtil.checkGlError("draw start");
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler reads texture unit 0, where the watermark texture was just bound.
        GLES20.glUniform1i(textureLocation, 0);
        GlUtil.checkGlError("bind texture.");
        // setup blend
        GLES20.glBlendEquationSeparate(GLES20.GL_FUNC_ADD, GLES20.GL_FUNC_ADD);
        // The source colour, already multiplied by opacity in the shader, is added to the frame
        // scaled by one minus source alpha, and the destination alpha is replaced by the source
        // alpha.
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA, GLES20.GL_ONE, GLES20.GL_ZERO);
        GLES20.glEnable(GLES20.GL_BLEND);
        // draw watermark as triangles strip
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlUtil.checkGlError("Draw watermark");
        // Blending and the texture binding are reset so that later draws on the same context start
        // from default state.
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * The watermark's x and y act as fractions of the viewport measured from its top-left corner.
     * Translations applied after preScale are in units of the scaled quad, so each clip offset of
     * 2 times a fraction is divided by the normalized size.
     */
    private Matrix buildWaterMarkMatrix(int width, int height, int videoFrameOrientation, boolean verticalFlip,
                                        boolean horizontalFlip) {
        // 参考坐标以左上角为原点
        float waterMarkX = watermark.getX();
        float waterMarkY = watermark.getY();
        // For a quarter turn the width and height are swapped, matching the swapped size requested
        // at upload.
        int waterMarkWidth = isQuarterTurn(videoFrameOrientation) ? watermark.getHeight() : watermark.getWidth();
        //noinspection SuspiciousNameCombination
        int waterMarkHeight = isQuarterTurn(videoFrameOrientation) ? watermark.getWidth() : watermark.getHeight();
        float relativeSize = watermark.getRelativeSize();

        Matrix waterMarkMatrix = new Matrix();
        // By default the size is the watermark's pixel size as a fraction of the viewport; for
        // example, 200 px on a 1000 px viewport gives 0.2.
        float normalizedWidth = waterMarkWidth * 1.0f / width;
        float normalizedHeight = waterMarkHeight * 1.0f / height;

        // A positive relativeSize sets the longer side and keeps the aspect ratio on the
        // viewport: 400x100 with 0.2 on a 1000x500 viewport gives 0.2 by 0.1 (200x50 px).
        if (relativeSize > 0) {
            if (waterMarkWidth > waterMarkHeight) {
                normalizedWidth = relativeSize;
                normalizedHeight = relativeSize * (waterMarkHeight * 1.0f / waterMarkWidth) * width / height;
            } else {
                normalizedHeight = relativeSize;
                normalizedWidth = relativeSize * (waterMarkWidth * 1.0f / waterMarkHeight) * height / width;
            }
        }

        //重置base位置，方便后续操作,以视频的左上角对齐
        waterMarkMatrix.preTranslate(-(1 - normalizedWidth), 1 - normalizedHeight);
        waterMarkMatrix.preScale(normalizedWidth, normalizedHeight);
        // At exactly 90 the axes swap, so y moves the quad right. With a vertical flip the quad
        // stays at the top and x moves it down; otherwise it first drops to the bottom edge and x
        // moves it up.
        if (videoFrameOrientation == 90) {
            if (verticalFlip) {
                waterMarkMatrix.preTranslate(2 * waterMarkY * (1.0f / normalizedWidth), -2 * waterMarkX * (1.0f / normalizedHeight));
            } else {
                waterMarkMatrix.preTranslate(0, -2 * (1 - normalizedHeight) * (1.0f / normalizedHeight));
                waterMarkMatrix.preTranslate(2 * waterMarkY * (1.0f / normalizedWidth), 2 * waterMarkX * (1.0f / normalizedHeight));
            }
        } else if (videoFrameOrientation == 270) {
            // At exactly 270 the quad first moves to the right edge, and y moves it left. With a
            // vertical flip it also drops to the bottom and x moves it up; otherwise x moves it
            // down.
            if (verticalFlip) {
                waterMarkMatrix.preTranslate(2 * (1 - normalizedWidth) * (1.0f / normalizedWidth), -2 * (1 - normalizedHeight) * (1.0f / normalizedHeight));
                waterMarkMatrix.preTranslate(-2 * waterMarkY * (1.0f / normalizedWidth), 2 * waterMarkX * (1.0f / normalizedHeight));
            } else {
                waterMarkMatrix.preTranslate(2 * (1 - normalizedWidth) * (1.0f / normalizedWidth), 0);
                waterMarkMatrix.preTranslate(-2 * waterMarkY * (1.0f / normalizedWidth), -2 * waterMarkX * (1.0f / normalizedHeight));
            }
        } else {
            // 0 or 180
            float xUnit = 2.0f * waterMarkX * (1.0f / normalizedWidth);
            float yUnit = -2.0f * waterMarkY * (1.0f / normalizedHeight);

            // Each flip first moves the base to the opposite edge, then reverses the sign of that
            // axis's offset.
            if (verticalFlip) {
                waterMarkMatrix.preTranslate(0, -2 * (1 - normalizedHeight) * (1.0f / normalizedHeight));
                yUnit = 2.0f * waterMarkY * (1.0f / normalizedHeight);
            }

            if (horizontalFlip) {
                waterMarkMatrix.preTranslate(2 * (1 - normalizedWidth) * (1.0f / normalizedWidth), 0);
                xUnit = -2.0f * waterMarkX * (1.0f / normalizedWidth);
            }
            waterMarkMatrix.preTranslate(xUnit, yUnit);
        }
        return waterMarkMatrix;
    }

    /**
     * Applies rotation and flips about the texture centre. Matrix pre-operations act on the point
     * in reverse call order, so coordinates are shifted to the centre, flipped, rotated and then
     * shifted back.
     */
    private Matrix buildTextureMatrix(int videoFrameOrientation, boolean verticalFlip, boolean horizontalFlip) {
        Matrix texMatrix = new Matrix();
        texMatrix.preTranslate(0.5f, 0.5f); // 以纹理中心为原点进行旋转和翻转
        texMatrix.preRotate(videoFrameOrientation % 360);
        // Without a vertical flip, v is mirrored to turn the bitmap's top-down rows upright in GL
        // texture space; a vertical flip cancels that mirror.
        if (!verticalFlip) {
            texMatrix.preScale(1f, -1f);
        }

        if (horizontalFlip) {
            texMatrix.preScale(-1f, 1f);
        }
        texMatrix.preTranslate(-0.5f, -0.5f); // 移回默认原点的坐标系
        return texMatrix;
    }

    private void bindVertexData(Matrix vertexMatrix, Matrix texMatrix) {
        // Shader and locations are created once on the first draw, on the GL thread; release
        // clears them so the next draw rebuilds all of it.
        if (shader == null) {
            // 构造一个贴全屏的纹理，然后与原来画面混合达到水印效果
            shader = new GlShader(
                    // vertex shader
                    "uniform mat4 tex_mat;\n"
                            + "uniform mat4 vex_mat;\n"
                            + "attribute vec4 aPosition;\n"
                            + "attribute vec4 aTextureCoord;\n"
                            + "varying vec2 vTextureCoord;\n"
                            + "\n"
                            + "void main() {\n"
                            + "    gl_Position = vex_mat *aPosition;\n"
                            + "    vTextureCoord = (tex_mat * aTextureCoord).xy;\n"
                            + "}\n",
                    // fragment shader
                    "precision mediump float;\n"
                            + "varying vec2 vTextureCoord;\n"
                            + "uniform sampler2D uTexture;\n"
                            + "uniform float uOpacity;\n"
                            + "\n"
                            + "void main() {\n"
                            + "    gl_FragColor = texture2D(uTexture, vTextureCoord) * uOpacity;\n"
                            + "}\n");
            textureLocation = shader.getUniformLocation("uTexture");
            opacityLocation = shader.getUniformLocation("uOpacity");
            positionLocation = shader.getAttribLocation("aPosition");
            vertexMatrixLocation = shader.getUniformLocation("vex_mat");
            textureMatrixLocation = shader.getUniformLocation("tex_mat");
            texCoordLocation = shader.getAttribLocation("aTextureCoord");
        }

        shader.useProgram();
        // Alpha 0 to 255 maps to opacity 0 to 1, so 128 gives about 0.5, which the shader
        // multiplies into all four channels.
        GLES20.glUniform1f(opacityLocation, watermark.getAlpha() / 255.0f);
        // The 3x3 android.graphics.Matrix is expanded to the 4x4 column-major array that the mat4
        // uniform expects.
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, RendererCommon
                                          .convertMatrixFromAndroidGraphicsMatrix(texMatrix),
                                  0);
        GLES20.glEnableVertexAttribArray(positionLocation);
        GLES20.glUniformMatrix4fv(vertexMatrixLocation, 1, false,
                                  RendererCommon
                                          .convertMatrixFromAndroidGraphicsMatrix(vertexMatrix), 0);

        // Each vertex supplies two floats, and GL fills the remaining z and w of the vec4
        // attribute with 0 and 1.
        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_FLOAT, false, 0,
                                     vertexBuffer);
        GLES20.glEnableVertexAttribArray(texCoordLocation);
        GLES20.glVertexAttribPointer(texCoordLocation, 2, GLES20.GL_FLOAT, false, 0,
                                     textureBuffer);
    }

    /**
     * Returns false, so draw skips the frame, when no watermark or bitmap is available; the
     * requested size lets the watermark return a bitmap for the current orientation.
     */
    private boolean uploadWaterMarkBitmap(int viewportW, int viewportH) {
        if (watermark == null) {
            RtcLog.w("RTCWaterMarkProcessor", "no settings for watermarkTexture");
            return false;
        }

        Bitmap bitmap = watermark.getWatermarkBitmap(viewportW, viewportH);
        if (bitmap == null) {
            RtcLog.w("RTCWaterMarkProcessor", "no resources for watermarkTexture");
            return false;
        }

        // sameAs compares pixels, so a new but identical bitmap leaves the texture untouched.
        if (lastBitmap == null || !bitmap.sameAs(lastBitmap)) {
            if (textureId == 0) {
                textureId = org.webrtc.GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            }
            // A copy is cached because the bitmap returned above is recycled before this method
            // returns.
            lastBitmap = bitmap.copy(bitmap.getConfig(), false);
            ByteBuffer imageBuffer = Assertions.bitmapToByteBuffer(bitmap);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(),
                                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, imageBuffer);
            GlUtil.checkGlError("upload image");

            RtcLog.i("RTCWaterMarkProcessor", "upload " + bitmap.getWidth() + "x" +
                    bitmap.getHeight());
        }
        // The bitmap is recycled on every call, uploaded or not, so it cannot be used after this
        // method.
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return true;
    }

    /**
     * Java keeps the sign of a remainder, so 450 counts as a quarter turn but -90 does not.
     */
    private boolean isQuarterTurn(int orientation) {
        final int angle = orientation % 360;
        return angle == 90 || angle == 270;
    }

    /**
     * A mirror combined with scaling or rotation has no exact -1 entry and is treated as
     * unflipped.
     */
    private boolean isFlippedY(Matrix transform) {
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_Y] == -1;
    }

    private boolean isFlippedX(Matrix transform) {
        float[] values = new float[9];
        transform.getValues(values);
        return values[Matrix.MSCALE_X] == -1;
    }

    /**
     * Release all GLES resources and the cached watermark bitmap. Must be called on the GL thread.
     */
    public void release() {
        // Each resource is released only if present, and its field is reset, so the next draw
        // recreates the shader and texture.
        if (shader != null) {
            shader.release();
            shader = null;
        }
        if (textureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            textureId = 0;
        }
        if (lastBitmap != null && !lastBitmap.isRecycled()) {
            lastBitmap.recycle();
            lastBitmap = null;
        }
        RtcLog.d("RTCWaterMarkProcessor", "release()");
    }
}
