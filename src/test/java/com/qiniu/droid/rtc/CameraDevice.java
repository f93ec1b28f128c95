/*
 * A Robolectric shadow of android.hardware.Camera that lets tests register cameras and then drive
 * them. setPreviewTexture marks the camera as current and keeps the texture's frame-available
 * handler. After that, frame() and error() post work to that handler, and advance() runs its
 * looper for virtual time. Every static helper works on current, so a test must set a preview
 * texture on a camera before calling any of them.
 */
package com.qiniu.droid.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * The camera device: ShadowCamera, plus the preview texture it draws frames into and its error
 * callback, both on the thread that opened it.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    static CameraDevice current;
    @RealObject
    Camera camera;
    Handler handler;

    /** Registers a camera; params ("key=value;...") are added to the device's defaults. */
    static void add(int id, int facing, int orientation, String params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        // Appending to the flattened defaults keeps every default and adds the given pairs. The
        // camera is released at once so the code under test can open the same id again.
        camera.getParameters().unflatten(camera.getParameters().flatten() + ";" + params);
        camera.release();
    }

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        // The texture's private handler is the one its frame-available listener runs on. Keeping
        // it lets frame() and error() post onto the capture thread.
        handler = ReflectionHelpers.getField(texture, "mOnFrameAvailableHandler");
        current = this;
    }

    static Camera.Parameters params() {
        return current.getParameters();
    }

    /** The camera draws one frame, if it is previewing; returns once the capture thread took it. */
    static void frame() {
        if (current.isPreviewing() && !current.isReleased()) {
            current.handler.sendEmptyMessage(0);
            // Idling for zero time runs the message just queued, so the frame is taken before
            // frame() returns.
            advance(0);
        }
    }

    static void error(int error) {
        // The callback is read back from the real Camera, so the one the code under test
        // registered is the one called, on the capture thread.
        Camera.ErrorCallback callback = ReflectionHelpers.getField(current.camera, "mErrorCallback");
        current.handler.post(() -> callback.onError(error, current.camera));
        advance(0);
    }

    /** Lets time pass on the capture thread. */
    static void advance(long ms) {
        shadowOf(current.handler.getLooper()).idleFor(Duration.ofMillis(ms));
    }
}
