/*
 * Frames come from either the open camera or a pushed image, never both: setting an image closes
 * the camera, and clearing it restarts the camera only if capture is running. Lifecycle work goes
 * through runOnCameraThread onto the SurfaceTextureHelper's handler thread, so the image texture,
 * YuvConverter and processor GL state are touched only there. The inner VideoCapturer forwards
 * start, stop, format change and dispose to this controller, which reads the capture size and rate
 * from the superclass fields. Flash, focus, exposure and zoom read the volatile camera field once
 * and act on that snapshot from the caller's thread, doing nothing when no camera is open.
 */
package com.qiniu.droid.rtc.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraFacing;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.BeautyProcessor;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.CapturerObserver;
import org.webrtc.GlUtil;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

/**
 * Camera (android.hardware.Camera) source of the camera track, and its controls. The preview goes
 * into the capture thread's OES texture; each frame, or each frame made from a pushed image, goes
 * through the BeautyProcessor and on to the observer as a texture frame. Camera open, start, stop
 * and switch run on the capture thread; the other controls act on the open camera directly.
 */
public class CameraController extends RTCVideoTrackSource {
    private static final String TAG = "CameraController";

    /**
     * Volatile because control methods read it from the caller's thread while the capture thread
     * opens and closes it; each reader copies it once into a local.
     */
    private volatile Camera camera;
    /**
     * Refilled on each successful open; its orientation sets frame rotation and focus mapping, and
     * its facing sets the front flag given to the processor.
     */
    private final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    /**
     * Holds a Camera.CameraInfo facing constant; only open and switchCamera change it, and
     * findCamera searches by it.
     */
    private int facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Id of the camera last reported as DeviceChanged; starting at -1 makes the first open report,
     * and reopening the same camera does not report again.
     */
    private int reportedCameraId = -1;
    private BeautyProcessor beautyProcessor;
    private volatile QNCameraEventListener cameraEventListener;
    private volatile boolean mirror;
    private QNImage image;
    /**
     * Zero means no image texture exists yet; dispose deletes it and resets it to zero.
     */
    private int imageTexture;
    /**
     * A width of 0 means the current image still has to be uploaded; setImage resets it so a new
     * image is uploaded on its first frame.
     */
    private int imageWidth;
    private int imageHeight;
    private YuvConverter yuvConverter;
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending image frame.
     */
    private final Runnable imageFrameTask = this::produceImageFrame;

    @Override
    VideoCapturer createCapturer() {
        // Capture state lives in this controller, on the helper's thread.
        return new VideoCapturer() {
            @Override
            public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
                // The arguments are not used: startCamera picks the preview from the captureWidth,
                // captureHeight and captureFps fields.
                runOnCameraThread(CameraController.this::startCamera);
            }

            @Override
            public void stopCapture() {
                runOnCameraThread(() -> {
                    closeCamera();
                    // Also cancels the pending image frame, so a pushed image stops producing
                    // frames too.
                    surfaceTextureHelper.getHandler().removeCallbacks(imageFrameTask);
                });
            }

            @Override
            public void changeCaptureFormat(int width, int height, int framerate) {
                runOnCameraThread(() -> {
                    // Closing first makes startCamera open the camera again and choose a preview
                    // size and frame rate for the new capture fields.
                    closeCamera();
                    startCamera();
                });
            }

            @Override
            public void dispose() {
                // Capture is already stopped (the source stops it first). The processor's GL state
                // lives on this thread, so it is released here.
                runOnCameraThread(() -> {
                    if (imageTexture != 0) {
                        GLES20.glDeleteTextures(1, new int[]{imageTexture}, 0);
                        imageTexture = 0;
                    }
                    if (yuvConverter != null) {
                        yuvConverter.release();
                        yuvConverter = null;
                    }
                    if (beautyProcessor != null) {
                        beautyProcessor.release();
                    }
                });
            }

            @Override
            public boolean isScreencast() {
                return false;
            }
        };
    }

    /**
     * Opens the first camera of this facing; capture starts with setCaptureFormat.
     */
    public void open(QNCameraFacing cameraFacing, BeautyProcessor processor) {
        // Stored on the caller's thread, before the task below runs; emitFrame later uses it on
        // the capture thread.
        beautyProcessor = processor;
        runOnCameraThread(() -> {
            // Any open camera is closed first, so open also reopens with another facing.
            closeCamera();
            facing = cameraFacing == QNCameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT
                    : Camera.CameraInfo.CAMERA_FACING_BACK;
            openCamera();
        });
    }

    /**
     * A non-null image replaces the camera: frames are made from it at the capture format and frame
     * rate. Null drops the image, and a running capture gets the camera back.
     */
    public void setImage(QNImage newImage) {
        runOnCameraThread(() -> {
            boolean hadImage = image != null;
            image = newImage;
            // Resetting the width forces an upload of the new image, and cancelling the pending
            // frame keeps only one image loop running.
            imageWidth = 0;
            surfaceTextureHelper.getHandler().removeCallbacks(imageFrameTask);
            if (newImage != null) {
                // Closing the camera stops its frames; produceImageFrame then starts its own loop
                // on this thread.
                closeCamera();
                produceImageFrame();
            } else if (hadImage && capturing) {
                startCamera();
            }
        });
    }

    public void switchCamera(QNCameraSwitchResultCallback callback) {
        runOnCameraThread(() -> {
            int other = facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK
                    : Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Without a camera of the other facing, the current camera and facing are left as they
            // are and only the callback hears of it.
            if (findCamera(other) < 0) {
                if (callback != null) {
                    callback.onError("No camera to switch to");
                }
                return;
            }
            boolean wasOpen = camera != null;
            closeCamera();
            facing = other;
            // A closed camera stays closed, so the switch only changes facing and succeeds. An
            // open one is restarted with preview while capturing, or else only reopened. Example:
            // back camera capturing, switch gives front preview and onResult(true).
            boolean success = !wasOpen || (capturing ? startCamera() : openCamera());
            if (callback == null) {
                return;
            }
            if (success) {
                callback.onResult(facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
            } else {
                callback.onError("Failed to open camera facing " + facing);
            }
        });
    }

    public boolean turnLightOn() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public boolean turnLightOff() {
        return setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    /**
     * False without an open camera or when the mode is not among the supported modes; a null list
     * is treated as no flash support.
     */
    private boolean setFlashMode(String mode) {
        Camera current = camera;
        if (current == null) {
            return false;
        }
        Camera.Parameters parameters = current.getParameters();
        List<String> modes = parameters.getSupportedFlashModes();
        if (modes == null || !modes.contains(mode)) {
            return false;
        }
        parameters.setFlashMode(mode);
        current.setParameters(parameters);
        return true;
    }

    /**
     * Focuses on the area around a point of the preview view, mapped to the camera's -1000..1000
     * coordinates. The view shows the picture turned by the camera's orientation and mirrored as
     * set, so the point is flipped back, then turned back to the sensor's orientation.
     */
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        Camera current = camera;
        if (current == null) {
            return;
        }
        Camera.Parameters parameters = current.getParameters();
        if (parameters.getMaxNumFocusAreas() <= 0) {
            return;
        }
        // Maps view pixels to -1000..1000 on each axis; for example, a tap at (1080, 0) in a
        // 1080x1920 view gives (1000, -1000), and the view centre gives (0, 0).
        float[] center = {x / viewWidth * 2000 - 1000, y / viewHeight * 2000 - 1000};
        Matrix toSensor = new Matrix();
        toSensor.setScale(mirror ? -1 : 1, 1);
        // Undoes the display rotation: with mirror off and orientation 90, postRotate(-90) sends
        // (1000, -1000) to (-1000, -1000).
        toSensor.postRotate(-cameraInfo.orientation);
        toSensor.mapPoints(center);
        int centerX = Math.round(center[0]);
        int centerY = Math.round(center[1]);
        // A 200-unit square around the point, each edge clamped into -1000..1000, so near an edge
        // the area shrinks rather than leaving the range; a centre of (950, 0) gives x 850..1000
        // and y -100..100.
        Rect area = new Rect(clampFocus(centerX - 100), clampFocus(centerY - 100), clampFocus(centerX + 100),
                clampFocus(centerY + 100));
        parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
        List<String> modes = parameters.getSupportedFocusModes();
        if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        current.setParameters(parameters);
        // A running focus is cancelled before autoFocus starts with the new area; the callback
        // only logs the result.
        current.cancelAutoFocus();
        current.autoFocus((success, c) -> RtcLog.i(TAG, "manual focus success: " + success));
    }

    private static int clampFocus(int value) {
        return Math.max(-1000, Math.min(1000, value));
    }

    public void setExposureCompensation(int value) {
        Camera current = camera;
        if (current != null) {
            Camera.Parameters parameters = current.getParameters();
            parameters.setExposureCompensation(value);
            current.setParameters(parameters);
        }
    }

    public int getMaxExposureCompensation() {
        Camera current = camera;
        return current == null ? 0 : current.getParameters().getMaxExposureCompensation();
    }

    public int getMinExposureCompensation() {
        Camera current = camera;
        return current == null ? 0 : current.getParameters().getMinExposureCompensation();
    }

    /**
     * Selects the supported zoom ratio nearest to zoom.
     */
    public void setZoom(float zoom) {
        Camera current = camera;
        if (current == null) {
            return;
        }
        Camera.Parameters parameters = current.getParameters();
        if (!parameters.isZoomSupported()) {
            return;
        }
        List<Integer> ratios = parameters.getZoomRatios();
        // Zoom ratios are in hundredths (100 = 1.0x), hence zoom * 100. With ratios 100, 150, 200
        // and zoom 1.6 the differences are 60, 10 and 40, so index 1 is chosen; ties keep the
        // lower index. setZoom takes the index, not the ratio.
        int best = 0;
        for (int i = 1; i < ratios.size(); i++) {
            if (Math.abs(ratios.get(i) - zoom * 100) < Math.abs(ratios.get(best) - zoom * 100)) {
                best = i;
            }
        }
        parameters.setZoom(best);
        current.setParameters(parameters);
    }

    /**
     * Supported zoom ratios (1.0 = no zoom); empty without zoom support or an open camera.
     */
    public List<Float> getZooms() {
        List<Float> zooms = new ArrayList<>();
        Camera current = camera;
        Camera.Parameters parameters = current == null ? null : current.getParameters();
        if (parameters != null && parameters.isZoomSupported()) {
            for (int ratio : parameters.getZoomRatios()) {
                zooms.add(ratio / 100f);
            }
        }
        return zooms;
    }

    /**
     * Mirrors the frames sent on (preview, listener and engine); kept across camera switches.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    public void setCameraEventListener(QNCameraEventListener listener) {
        cameraEventListener = listener;
    }

    /**
     * Runs inline when already on the capture thread; otherwise it posts to the front of that
     * thread's queue and waits, so callers see the task's effects on return.
     */
    private void runOnCameraThread(Runnable task) {
        Handler handler = surfaceTextureHelper.getHandler();
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            task.run();
        } else {
            ThreadUtils.invokeAtFrontUninterruptibly(handler, task);
        }
    }

    /**
     * Returns the lowest camera id with this facing, or -1 when there is none.
     */
    private static int findCamera(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    private boolean openCamera() {
        int cameraId = findCamera(facing);
        try {
            if (cameraId < 0) {
                // Throwing here sends a missing camera through the same error report as a failed
                // Camera.open.
                throw new RuntimeException("no camera facing " + facing);
            }
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            onCameraError(QNErrorCode.ERROR_DEVICE_CAMERA, "Failed to open camera: " + e.getMessage());
            return false;
        }
        Camera.getCameraInfo(cameraId, cameraInfo);
        // On an asynchronous camera error the camera is closed and the error reported; eviction
        // gets its own error code, any other error the generic camera code.
        camera.setErrorCallback((error, c) -> {
            closeCamera();
            onCameraError(error == Camera.CAMERA_ERROR_EVICTED ? QNErrorCode.ERROR_DEVICE_CAMERA_EVICTED
                    : QNErrorCode.ERROR_DEVICE_CAMERA, "Camera error: " + error);
        });
        if (cameraId != reportedCameraId) {
            reportedCameraId = cameraId;
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.CAMERA,
                            (facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "FRONT" : "BACK") + ":" + cameraId));
        }
        return true;
    }

    /**
     * Starts the preview at the closest supported size and frame rate; does nothing while an image
     * is pushed. False when the camera cannot be opened.
     */
    private boolean startCamera() {
        // A pushed image takes the camera's place, so starting counts as success without touching
        // the camera.
        if (image != null) {
            return true;
        }
        if (camera == null && !openCamera()) {
            return false;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Keeps the size with the smallest sum of width and height differences, and ties keep the
        // earlier size. For a 1280x720 target, 1280x720 scores 0 and 960x720 scores 320.
        Camera.Size size = parameters.getSupportedPreviewSizes().get(0);
        for (Camera.Size candidate : parameters.getSupportedPreviewSizes()) {
            if (Math.abs(candidate.width - captureWidth) + Math.abs(candidate.height - captureHeight)
                    < Math.abs(size.width - captureWidth) + Math.abs(size.height - captureHeight)) {
                size = candidate;
            }
        }
        parameters.setPreviewSize(size.width, size.height);
        // Preview fps ranges are in thousandths of a frame per second, so 15 fps becomes 15000.
        // For that target, [15000, 30000] scores 15000 and [15000, 15000] scores 0.
        int targetFps = captureFps * 1000;
        int[] fpsRange = null;
        for (int[] range : parameters.getSupportedPreviewFpsRange()) {
            if (fpsRange == null || Math.abs(range[0] - targetFps) + Math.abs(range[1] - targetFps)
                    < Math.abs(fpsRange[0] - targetFps) + Math.abs(fpsRange[1] - targetFps)) {
                fpsRange = range;
            }
        }
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        camera.setParameters(parameters);
        // The helper's texture size is set to the chosen preview size, so its frames carry those
        // dimensions.
        surfaceTextureHelper.setTextureSize(size.width, size.height);
        try {
            camera.setPreviewTexture(surfaceTextureHelper.getSurfaceTexture());
        } catch (IOException e) {
            closeCamera();
            onCameraError(QNErrorCode.ERROR_DEVICE_CAMERA, "Failed to set preview texture: " + e.getMessage());
            return false;
        }
        // Listening starts before startPreview, so the first preview frame is delivered.
        surfaceTextureHelper.startListening(this::onCameraFrame);
        camera.startPreview();
        RtcLog.i(TAG, "camera " + reportedCameraId + " preview " + size.width + "x" + size.height + " fps "
                + (fpsRange == null ? "default" : fpsRange[0] + "-" + fpsRange[1]));
        capturerObserver.onCapturerStarted(true);
        return true;
    }

    private void closeCamera() {
        if (camera == null) {
            return;
        }
        // Listening stops before the preview so no frame reaches a released camera, and the error
        // callback is cleared so a late error cannot call back into a released camera.
        surfaceTextureHelper.stopListening();
        camera.stopPreview();
        camera.setErrorCallback(null);
        camera.release();
        camera = null;
        // onCapturerStopped is sent only when a camera was actually open, because the early return
        // above skips it otherwise.
        capturerObserver.onCapturerStopped();
    }

    /**
     * The camera is closed after any error, so capture is no longer running.
     */
    private void onCameraError(int errorCode, String message) {
        capturing = false;
        RtcLog.e(TAG, message);
        QNCameraEventListener listener = cameraEventListener;
        if (listener != null) {
            listener.onError(errorCode, message);
        }
        // Each error goes both to the app's camera listener, if one is set, and to the native side
        // as an SDKError event.
        QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(errorCode, message));
    }

    private void onCameraFrame(VideoFrame frame) {
        // Preview frames from the helper carry texture buffers of the OES preview texture, hence
        // the cast and oes=true; the rotation is the sensor orientation.
        VideoFrame.TextureBuffer buffer = (VideoFrame.TextureBuffer) frame.getBuffer();
        emitFrame(buffer.getTextureId(), true, buffer.getWidth(), buffer.getHeight(), buffer.getTransformMatrix(),
                cameraInfo.orientation, frame.getTimestampNs());
    }

    /**
     * Uploads the pushed image once, sends it as a frame, and schedules the next one at the capture
     * frame rate.
     */
    private void produceImageFrame() {
        if (image == null) {
            return;
        }
        if (imageWidth == 0) {
            Bitmap bitmap = image.getImageBitmap(captureWidth, captureHeight);
            // A null bitmap skips this frame and ends the loop, because nothing is rescheduled on
            // this path.
            if (bitmap == null) {
                RtcLog.e(TAG, "pushed image has no bitmap");
                return;
            }
            if (imageTexture == 0) {
                imageTexture = GlUtil.generateTexture(GLES20.GL_TEXTURE_2D);
            }
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTexture);
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            imageWidth = bitmap.getWidth();
            imageHeight = bitmap.getHeight();
            bitmap.recycle();
        }
        // Bitmap rows are uploaded top row first, so the image is flipped back vertically.
        Matrix transform = new Matrix();
        transform.setScale(1, -1, 0.5f, 0.5f);
        emitFrame(imageTexture, false, imageWidth, imageHeight, transform, 0, SystemClock.elapsedRealtimeNanos());
        // The delay uses integer division, so 15 fps gives 66 ms between frames.
        surfaceTextureHelper.getHandler().postDelayed(imageFrameTask, 1000 / captureFps);
    }

    private void emitFrame(int textureId, boolean oes, int width, int height, Matrix transform, int rotation,
                           long timestampNs) {
        // A mirror flips the picture as shown, i.e. across the texture's y axis unless it is shown
        // turned by 90 or 270 degrees.
        Matrix mirrorMatrix = new Matrix();
        if (mirror) {
            boolean upright = rotation % 180 == 0;
            mirrorMatrix.setScale(upright ? -1 : 1, upright ? 1 : -1, 0.5f, 0.5f);
        }
        // Without a processor the input texture goes through unchanged; the processor receives the
        // transform and mirror so it can apply them itself.
        int output = beautyProcessor == null ? textureId : beautyProcessor.processFrame(textureId, oes, width,
                height, rotation, cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT, transform, mirrorMatrix);
        // The output counts as processed only when the processor returns a texture other than the
        // input.
        boolean processed = output != textureId;
        // A processed texture already has the input transform applied.
        Matrix outputTransform = new Matrix();
        if (!processed) {
            outputTransform.set(transform);
        }
        // preConcat makes the mirror act on texture coordinates before the input transform.
        outputTransform.preConcat(mirrorMatrix);
        // Created on first use on the capture thread, shared by every frame's buffer, and released
        // in dispose.
        if (yuvConverter == null) {
            yuvConverter = new YuvConverter();
        }
        // A processed texture is RGB even when the input was the OES preview; the buffer runs its
        // conversions on the capture thread's handler with the shared converter.
        VideoFrame frame = new VideoFrame(new TextureBufferImpl(width, height,
                oes && !processed ? VideoFrame.TextureBuffer.Type.OES : VideoFrame.TextureBuffer.Type.RGB, output,
                outputTransform, surfaceTextureHelper.getHandler(), yuvConverter, null), rotation, timestampNs);
        capturerObserver.onFrameCaptured(frame);
        // Releases the reference held since construction; the buffer's release callback is null,
        // so nothing else is freed here.
        frame.release();
    }
}
