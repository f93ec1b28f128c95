/*
 * Checks the video overlay rules: where WaterMarkProcessor places a watermark quad for each
 * rotation and flip, how QNVideoWaterMark fits its bitmap into a picture and rejects arguments out
 * of range, and which source QNImage draws from. The Gl shadow replaces GLES20.glUniformMatrix4fv
 * so that every uploaded matrix is kept. drawn() draws once, reads back the last two kept matrices
 * as the texture and vertex transforms, and maps sample points through them with map(). The list
 * is static and never cleared, so only its newest entries are read.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.opengl.GLES20;

import com.qiniu.droid.rtc.core.WaterMarkProcessor;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VideoRulesTest.Gl.class)
public class VideoRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** GLES20 that keeps the 4x4 matrices handed to shaders. */
    @Implements(GLES20.class)
    public static class Gl extends ShadowGLES20 {
        static final List<float[]> matrices = new ArrayList<>();

        @Implementation
        protected static void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
            // The array is cloned so the kept values stay fixed if the caller reuses its array for
            // the next upload.
            matrices.add(value.clone());
        }
    }

    private static Bitmap bitmap(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    /**
     * Applies a column-major 4x4 matrix, the layout OpenGL takes, to the point (x, y, 0, 1) and
     * rounds each coordinate to one decimal; e.g. a scale of 0.2 with an offset of -0.6 maps x=-1
     * to -0.8.
     */
    private static String map(float[] m, float x, float y) {
        return Math.round(10 * (m[0] * x + m[4] * y + m[12])) / 10f + "," + Math.round(10 * (m[1] * x + m[5] * y + m[13])) / 10f;
    }

    /** Where the quad lands (bottom-left, top-right corner) and which bitmap point its (0,0) shows. */
    private static String drawn(WaterMarkProcessor processor, int rotation, float scaleX, float scaleY) {
        Matrix transform = new Matrix();
        // Scaling about the centre of the unit square keeps the picture inside it, and -1 on an
        // axis mirrors that axis.
        transform.setScale(scaleX, scaleY, 0.5f, 0.5f);
        processor.draw(1000, 500, rotation, transform);
        // This relies on draw uploading the texture matrix and then the vertex matrix as its last
        // two uniform matrices.
        float[] texture = Gl.matrices.get(Gl.matrices.size() - 2);
        float[] vertex = Gl.matrices.get(Gl.matrices.size() - 1);
        return map(vertex, -1, -1) + " " + map(vertex, 1, 1) + " " + map(texture, 0, 0);
    }

    @Test
    public void waterMarkLandsAtItsPositionForEachRotationAndFlip() {
        WaterMarkProcessor processor = new WaterMarkProcessor();
        // In a 1000x500 picture the 200x100 bitmap covers 0.4 of the 2-unit clip width and 0.4 of
        // its height, so position 0.1,0.2 puts the quad at x -0.8..-0.4 and y 0.2..0.6.
        QNVideoWaterMark mark = new QNVideoWaterMark(context).setResourceBitmap(bitmap(200, 100))
                .setRelativePosition(0.1f, 0.2f);
        processor.setWaterMark(mark);
        // 0.1 from the left and 0.2 from the top of the picture as shown, the bitmap's top row up.
        assertEquals("-0.8,0.2 -0.4,0.6 0.0,1.0", drawn(processor, 0, 1, 1));
        // Flipping x mirrors the quad to 0.4..0.8, keeping it in place in the shown picture, and
        // moves the texture origin to the other x edge.
        assertEquals("0.4,0.2 0.8,0.6 1.0,1.0", drawn(processor, 0, -1, 1));
        assertEquals("-0.8,-0.6 -0.4,-0.2 0.0,0.0", drawn(processor, 0, 1, -1));
        // At 90 degrees the picture shows as 500x1000, so the mark's 200-pixel width spans 0.8
        // along the buffer's y axis and its 100-pixel height spans 0.2 along x.
        assertEquals("-0.6,-0.8 -0.4,0.0 0.0,0.0", drawn(processor, 90, 1, 1));
        assertEquals("-0.6,0.0 -0.4,0.8 1.0,0.0", drawn(processor, 90, 1, -1));
        assertEquals("0.4,0.0 0.6,0.8 1.0,1.0", drawn(processor, 270, 1, 1));
        assertEquals("0.4,-0.8 0.6,0.0 0.0,1.0", drawn(processor, 270, 1, -1));
        // 0.3 of the 1000x500 picture's width keeps the mark's shape: 300x150 pixels.
        mark.setRelativeSize(0.3f);
        // 300 pixels are 0.6 of the clip width and 150 pixels are 0.6 of its height, so the quad
        // grows right and down from the same top-left corner.
        assertEquals("-0.8,0.0 -0.2,0.6 0.0,1.0", drawn(processor, 0, 1, 1));
    }

    @Test
    public void waterMarkSizeFitsThePictureAndArgumentsAreBounded() {
        QNVideoWaterMark wide = new QNVideoWaterMark(context).setResourceBitmap(bitmap(800, 400));
        // The aspect ratio is always kept here: 800x400 comes out 640x320 for both picture sizes,
        // 400x800 is bounded by the height to 240x480, and 1600x600 by the width to 640x240.
        assertEquals("640x320", size(wide.getWatermarkBitmap(640, 480)));
        assertEquals("640x320", size(wide.getWatermarkBitmap(1920, 1080)));
        assertEquals("240x480", size(new QNVideoWaterMark(context).setResourceBitmap(bitmap(400, 800))
                .getWatermarkBitmap(640, 480)));
        assertEquals("640x240", size(new QNVideoWaterMark(context).setResourceBitmap(bitmap(1600, 600))
                .getWatermarkBitmap(640, 480)));
        // An explicit size replaces the fitted one: the result is exactly 100x50.
        assertEquals("100x50", size(new QNVideoWaterMark(context).setResourceBitmap(bitmap(800, 400))
                .setSize(100, 50).getImageBitmap(640, 480)));
        // The boundary values relative size 1, position 1,0 and alpha 0 are accepted; each lambda
        // below steps just outside a range and must throw IllegalArgumentException.
        wide.setRelativeSize(1f).setRelativePosition(1f, 0f).setAlpha(0);
        for (Runnable bad : new Runnable[]{() -> wide.setRelativeSize(0f), () -> wide.setRelativePosition(0f, 1.1f),
                () -> wide.setAlpha(256), () -> wide.setResourceID(-1)}) {
            assertThrows(IllegalArgumentException.class, bad::run);
        }
    }

    private static boolean fromFile(QNImage image) {
        // Robolectric's bitmap description names the file a bitmap was decoded from, so finding
        // the path shows the file was used rather than a set bitmap.
        return shadowOf(image.getImageBitmap(64, 48)).getDescription().contains("/a.png");
    }

    @Test
    public void imageUsesTheSourceSetLastAtItsOwnSize() {
        QNImage image = new QNImage(context).setResourcePath("/a.png").setResourceBitmap(bitmap(40, 30));
        // Set last, the 40x30 bitmap wins over the path and, with no size set, is scaled to the
        // requested 64x48.
        assertEquals("64x48 false", size(image.getImageBitmap(64, 48)) + " " + fromFile(image));
        // Setting the path again makes the file the source, and the explicit 8x6 size replaces the
        // requested 64x48.
        assertEquals("8x6 true", size(image.setSize(8, 6).getImageBitmap(64, 48)) + " "
                + fromFile(image.setResourcePath("/a.png")));
        // With no source set, no bitmap is returned.
        assertNull(new QNImage(context).getImageBitmap(64, 48));
    }
}
