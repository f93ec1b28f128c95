/*
 * Runs a local video track whose frames come from the device camera, with a beauty processor
 * placed between camera and track. The constructor makes a CameraController the track's frame
 * source, and init must follow: it builds the BeautyProcessor, opens the camera with it and starts
 * capture. Most public calls first report an APIFired platform event, then forward to the camera
 * controller, while beauty and watermark settings go to the processor. Zoom and exposure setters
 * are reported only on first use, and beauty only when its enabled flag changes. pushImage
 * switches the track between camera frames and a still image.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNBeautySetting;
import com.qiniu.droid.rtc.QNCameraEventListener;
import com.qiniu.droid.rtc.QNCameraSwitchResultCallback;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.core.BeautyProcessor;
import com.qiniu.droid.rtc.media.CameraController;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CameraVideoTrackImpl extends LocalVideoTrackImpl implements QNCameraVideoTrack {
    /**
     * Camera handle and also the track's frame source, since the constructor assigns it to
     * trackSource, so the base class's play, frame listener and dispose all act on this object.
     */
    private CameraController cameraController;
    private QNCameraVideoTrackConfig cameraConfig;
    private BeautyProcessor beautyProcessor;
    /**
     * Enabled flag from the last reported beauty setting; setBeauty compares against it so a
     * report goes out only when the flag flips.
     */
    private boolean beautyEnabled;
    /**
     * Set by the first setZoom so only that call is reported for this track; exposureReported does
     * the same for setExposureCompensation.
     */
    private boolean zoomReported;
    private boolean exposureReported;

    @CalledByNative
    public CameraVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        cameraController = new CameraController();
        // Assigned before init so the LocalVideoTrackImpl methods that use trackSource without a
        // null check work as soon as the object exists.
        trackSource = cameraController;
    }

    /**
     * Must run before startCapture or any call that reads cameraConfig. The processor is created
     * first, then the camera is opened with it so captured frames pass through it, then capture
     * starts.
     */
    public void init(QNCameraVideoTrackConfig cameraConfig) {
        beautyProcessor = new BeautyProcessor(QNRTCCore.getContext());
        // The track starts with no beauty setting.
        beautyProcessor.setBeauty(null);
        this.cameraConfig = cameraConfig;
        cameraController.open(cameraConfig.getCameraFacing(), beautyProcessor);
        startCapture();
    }

    @Override
    public void startCapture() {
        RtcLog.d("QRTCDroid", "startCameraCapture");
        if (cameraController != null) {
            // Clears any still image left by pushImage so camera frames flow again.
            cameraController.setImage(null);
            // Width, height and frame rate come from the config's capture settings, for example
            // 1280, 720 and 30.
            cameraController.setCaptureFormat(cameraConfig.getVideoCaptureConfig().getWidth(),
                    cameraConfig.getVideoCaptureConfig().getHeight(),
                    cameraConfig.getVideoCaptureConfig().getFrameRate());
        }
        // Native capture is started only while the track holds a native handle; otherwise the
        // missing handle is reported and nothing native runs.
        if (hasNativeTrack()) {
            nativeStartCapture(getNativeTrack());
        } else {
            reportMissingNativeTrack();
        }
    }

    @Override
    public void stopCapture() {
        RtcLog.d("QRTCDroid", "stopCameraCapture");
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.StopCapture));
        // Unlike startCapture, stopping goes only to the controller and makes no native call.
        cameraController.stopCapture();
    }

    @Override
    public void switchCamera(QNCameraSwitchResultCallback cameraSwitchResultCallback) {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SwitchCamera));
        cameraController.switchCamera(cameraSwitchResultCallback);
    }

    @Override
    public boolean turnLightOn() {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.TurnLightOn));
        return cameraController.turnLightOn();
    }

    @Override
    public boolean turnLightOff() {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.TurnLightOff));
        return cameraController.turnLightOff();
    }

    @Override
    public void manualFocus(float x, float y, int viewWidth, int viewHeight) {
        // The tap point and view size go into the event payload, e.g.
        // {"x":120.0,"y":300.0,"viewWidth":720,"viewHeight":1280}, and are then passed unchanged
        // to the controller.
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "x", x);
        JsonUtils.put(jsonObject, "y", y);
        JsonUtils.put(jsonObject, "viewWidth", viewWidth);
        JsonUtils.put(jsonObject, "viewHeight", viewHeight);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetManualFocus, jsonObject.toString()));
        cameraController.manualFocus(x, y, viewWidth, viewHeight);
    }

    @Override
    public void setExposureCompensation(int compensation) {
        // Only the first call on this track is reported; every call still reaches the controller.
        if (!exposureReported) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetExposureCompensation));
            exposureReported = true;
        }
        cameraController.setExposureCompensation(compensation);
    }

    @Override
    public int getMaxExposureCompensation() {
        // The range getters report on every call, unlike the setters, which report once.
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetMaxExposureCompensation));
        return cameraController.getMaxExposureCompensation();
    }

    @Override
    public int getMinExposureCompensation() {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetMinExposureCompensation));
        return cameraController.getMinExposureCompensation();
    }

    @Override
    public void setZoom(float scale) {
        if (!zoomReported) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetZoom));
            zoomReported = true;
        }
        cameraController.setZoom(scale);
    }

    @Override
    public List<Float> getZooms() {
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetSupportZooms));
        return cameraController.getZooms();
    }

    @Override
    public void setMirror(boolean mirror) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "mirror", mirror);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMirror, jsonObject.toString()));
        cameraController.setMirror(mirror);
    }

    @Override
    public void setPreviewEnabled(boolean enabled) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "enabled", enabled);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new
                PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetPreviewEnabled, jsonObject.toString()));
        cameraController.setPreviewEnabled(enabled);
    }

    @Override
    public void setBeauty(QNBeautySetting beauty) {
        // Null is reported as disabled, clears beautyEnabled and turns beauty off.
        if (beauty == null) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "enabled", false);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, jsonObject.toString()));
            beautyEnabled = false;
        } else {
            // Reports only when the enabled flag differs from the last one reported. Example: the
            // first enabled setting (false vs true) reports with whiten, redden and smooth_level;
            // a second enabled setting with a new whiten value is not reported; a null or disabled
            // setting resets the flag, so the next enabled one reports again.
            if (beautyEnabled != beauty.isEnabled()) {
                JSONObject jsonObject = new JSONObject();
                JsonUtils.put(jsonObject, "enabled", beauty.isEnabled());
                if (beauty.isEnabled()) {
                    JsonUtils.put(jsonObject, "whiten", beauty.getWhiten());
                    JsonUtils.put(jsonObject, "redden", beauty.getRedden());
                    JsonUtils.put(jsonObject, "smooth_level", beauty.getSmoothLevel());
                }
                QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                        new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetBeauty, jsonObject.toString()));
                beautyEnabled = beauty.isEnabled();
            }
        }
        // Runs for every setting, whether or not it was reported.
        beautyProcessor.setBeauty(beauty);
    }

    @Override
    public void pushImage(QNImage image) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "is_push_image", image != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushImage, jsonObject.toString()));
        // A non-null image stops camera capture and a null one restarts it, so the track carries
        // either the still image or camera frames. With null, startCapture has already cleared the
        // image before the line below clears it again.
        if (image != null) {
            stopCapture();
        } else {
            startCapture();
        }
        cameraController.setImage(image);
    }

    @Override
    public void setWaterMark(QNVideoWaterMark waterMark) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "use_watermark", waterMark != null);
        if (waterMark != null) {
            JsonUtils.put(jsonObject, "x", waterMark.getX());
            JsonUtils.put(jsonObject, "y", waterMark.getY());
            JsonUtils.put(jsonObject, "width", waterMark.getWidth());
            JsonUtils.put(jsonObject, "height", waterMark.getHeight());
            JsonUtils.put(jsonObject, "alpha", waterMark.getAlpha());
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetWaterMark, jsonObject.toString()));
        // beautyProcessor exists only after init; before that the watermark is reported but not
        // applied.
        if (beautyProcessor != null) {
            beautyProcessor.setWaterMark(waterMark);
        }
    }

    @Override
    public void setCameraEventListener(QNCameraEventListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetCameraEventListener,
                        jsonObject.toString()));
        cameraController.setCameraEventListener(listener);
    }

    @Override
    public void destroy() {
        // Base teardown runs first: sink detach, source dispose and native destroy. The processor
        // is released after that.
        super.destroy();
        if (beautyProcessor != null) {
            beautyProcessor.release();
        }
    }

    private static native void nativeStartCapture(long nativeTrack);
}
