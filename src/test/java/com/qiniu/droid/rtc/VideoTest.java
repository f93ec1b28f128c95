/*
 * Exercises camera, screen, custom and remote video tracks through the SDK core, with the
 * CameraDevice shadow in place of the camera, NativeEngine recording what reaches the engine per
 * track, and ShadowJNIControl recording beauty processing. camera() initializes the SDK and
 * creates a camera track whose frame listener fills frames and whose error listener writes codes
 * into out. CameraDevice.frame() and advance() then drive frames through capture, effects, preview
 * and engine. Each test asserts engine counters, view counters and listener output after a series
 * of control calls, and most end with QNRTCCore.deinit to check that tracks stop taking frames and
 * resources are released.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Display;

import com.qiniu.droid.beauty.ShadowJNIControl;
import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;
import com.qiniu.droid.rtc.qos.PlatformEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Config(shadows = CameraDevice.class)
public class VideoTest extends RtcTestBase {
    private final List<QNVideoFrame> frames = new ArrayList<>();
    private final List<String> out = new ArrayList<>();

    /**
     * Formats frame count, last size and last rotation, e.g. "2 480x720 90".
     */
    private static String engine(NativeEngine.Track t) {
        return t.frames + " " + t.lastWidth + "x" + t.lastHeight + " " + t.lastRotation;
    }

    /**
     * Calls init itself, so a test calls this once; the error listener keeps only the code.
     */
    private QNCameraVideoTrack camera(QNCameraFacing facing) {
        init(new QNRTCSetting());
        QNCameraVideoTrack track = QNRTCCore.createCameraVideoTrack(new QNCameraVideoTrackConfig().setCameraFacing(facing));
        track.setVideoFrameListener(frames::add);
        track.setCameraEventListener((code, message) -> out.add("error " + code));
        return track;
    }

    @Test
    public void cameraTrackControls() {
        CameraDevice.add(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "");
        // The back camera offers these preview sizes, fps ranges, flash modes, zoom ratios and
        // exposure limits through its parameters; the front camera offers none.
        CameraDevice.add(1, Camera.CameraInfo.CAMERA_FACING_BACK, 90, "preview-size-values=352x288,720x480,1280x720;"
                + "preview-fps-range-values=(15000,30000),(24000,24000);flash-mode-values=off,torch;zoom-supported=true;"
                + "zoom-ratios=100,150,200;max-zoom=2;min-exposure-compensation=-3;max-exposure-compensation=3");
        QNCameraVideoTrack track = camera(QNCameraFacing.BACK);
        Camera.Parameters p = CameraDevice.params();
        // The back camera, id 1, opens with 720x480 and the fixed 24000,24000 range out of those
        // offered.
        assertEquals("1 720x480 24000,24000", CameraDevice.getLastOpenedCameraId() + " " + p.get("preview-size")
                + " " + p.get("preview-fps-range"));
        QNSurfaceView view = new QNSurfaceView(context);
        track.play(view);
        CameraDevice.frame();
        track.setMirror(true);
        track.setPreviewEnabled(false);
        CameraDevice.frame();
        // Both frames reach the engine as 480x720 at rotation 90, but the view got only the first
        // because preview was disabled before the second.
        assertEquals("2 480x720 90 1", engine(NativeEngine.track(track.getTrackID())) + " " + view.getFramesReceived());
        // Turned by 90 degrees, the mirror flips the texture's y axis.
        assertEquals("1.0 -1.0", frames.get(0).texture.transformMatrix[5] + " " + frames.get(1).texture.transformMatrix[5]);

        assertTrue(track.turnLightOn());
        assertEquals("torch", p.getFlashMode());
        assertTrue(track.turnLightOff());
        assertEquals("off", p.getFlashMode());
        // The view shows the sensor turned by 90 degrees: its lower left is the sensor's upper right
        // with the mirror on, and its lower right with the mirror off.
        track.manualFocus(90, 480, 360, 640);
        assertEquals("(400,-600,600,-400,1000)", p.get("focus-areas"));
        track.setMirror(false);
        track.manualFocus(90, 480, 360, 640);
        // With the mirror off the y range is 400..600, the negation of the mirrored -600..-400,
        // while x stays 400..600.
        assertEquals("(400,400,600,600,1000)", p.get("focus-areas"));
        track.setMirror(true);
        track.setExposureCompensation(2);
        assertEquals("-3 3 2", track.getMinExposureCompensation() + " " + track.getMaxExposureCompensation() + " "
                + p.getExposureCompensation());
        // Zoom ratios are reported in hundredths, so 100,150,200 become 1, 1.5 and 2.
        assertEquals(Arrays.asList(1f, 1.5f, 2f), track.getZooms());
        track.setZoom(1.6f);
        // The zoom parameter is an index into zoom-ratios: 1.6 lands on index 1, the 1.5 ratio.
        assertEquals(1, p.getZoom());
        track.stopCapture();
        // Stopping releases the camera, and starting opens it again and resumes preview.
        assertTrue(CameraDevice.current.isReleased());
        track.startCapture();
        assertTrue(CameraDevice.current.isPreviewing());

        // Switching from the back camera opens id 0 and reports front true through the callback.
        track.switchCamera(new QNCameraSwitchResultCallback() {
            public void onResult(boolean front) {
                out.add("front " + front);
            }

            public void onError(String message) {
                out.add(message);
            }
        });
        assertEquals(0, CameraDevice.getLastOpenedCameraId());
        // The front camera lists no flash modes, so the light can't be turned on.
        assertFalse(track.turnLightOn());
        // Eviction reports 23002 through the camera event listener; with no camera info left,
        // startCapture then fails and reports 23001.
        CameraDevice.error(Camera.CAMERA_ERROR_EVICTED);
        CameraDevice.clearCameraInfo();
        track.startCapture();
        assertEquals(Arrays.asList("front true", "error 23002", "error 23001"), out);
        List<Object> devices = new ArrayList<>();
        // Only camera device-change reports are kept, read by reflection; they name facing and id
        // in the order the cameras opened.
        for (NativeEngine.Report r : NativeEngine.reports) {
            if (r.event instanceof PlatformEvent.EventDeviceChanged
                    && ReflectionHelpers.getField(r.event, "deviceType").equals(PlatformEvent.EventDeviceChanged.CAMERA)) {
                devices.add(ReflectionHelpers.getField(r.event, "description"));
            }
        }
        assertEquals(Arrays.asList("BACK:1", "FRONT:0"), devices);
    }

    @Test
    public void beautyWaterMarkAndPushedImage() {
        CameraDevice.add(0, Camera.CameraInfo.CAMERA_FACING_FRONT, 270, "");
        QNCameraVideoTrack track = camera(QNCameraFacing.FRONT);
        QNSurfaceView view = new QNSurfaceView(context);
        track.play(view);
        QNBeautySetting beauty = new QNBeautySetting(0.5f, 0.6f, 0.7f);
        track.setBeauty(beauty);
        CameraDevice.frame();
        // The one frame went through beauty with the three strengths set.
        assertEquals("0.5 0.6 0.7 1", ShadowJNIControl.beautify + " " + ShadowJNIControl.whiten + " "
                + ShadowJNIControl.redden + " " + ShadowJNIControl.processed);
        track.setBeauty(null);
        CameraDevice.frame();
        assertEquals(0, ShadowJNIControl.processed);
        // The listener got an RGB texture for the processed frame and the camera's OES texture for
        // the raw one.
        assertEquals(Arrays.asList(QNVideoFrameType.TEXTURE_RGB, QNVideoFrameType.TEXTURE_OES),
                Arrays.asList(frames.get(0).type, frames.get(1).type));

        // Records each picture size the watermark bitmap is requested for.
        QNVideoWaterMark mark = new QNVideoWaterMark(context) {
            @Override
            public Bitmap getWatermarkBitmap(int width, int height) {
                out.add(width + "x" + height);
                return super.getWatermarkBitmap(width, height);
            }
        };
        mark.setResourceBitmap(Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888));
        track.setWaterMark(mark);
        CameraDevice.frame();
        CameraDevice.frame();
        // Removing the mark stops requests, so only the two frames before this add to out.
        track.setWaterMark(null);
        CameraDevice.frame();
        // Turned by 270 degrees, the mark is drawn for a 480x640 picture.
        assertEquals(Arrays.asList("480x640", "480x640"), out);

        track.setBeauty(beauty);
        // While an image is pushed the camera is released and frames come from the image at its
        // set 320x240 with rotation 0.
        track.pushImage(new QNImage(context).setResourceBitmap(Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888))
                .setSize(320, 240));
        assertTrue(CameraDevice.current.isReleased());
        CameraDevice.advance(50);
        CameraDevice.advance(50);
        NativeEngine.Track t = NativeEngine.track(track.getTrackID());
        // Five camera frames came earlier, so three of the eight engine and view frames come from
        // the image; the eighth listener frame is therefore 320 wide.
        assertEquals("8 320x240 0 8 3", engine(t) + " " + view.getFramesReceived() + " " + ShadowJNIControl.processed);
        assertEquals(320, frames.get(7).width);
        // Pushing null returns to the camera: its next frame becomes the ninth at engine level, as
        // 480x640 at 270.
        track.pushImage(null);
        CameraDevice.advance(100);
        CameraDevice.frame();
        assertEquals("9 480x640 270 4", engine(t) + " " + ShadowJNIControl.processed);
        QNRTCCore.deinit();
        assertEquals(0, ShadowJNIControl.processed);
    }

    private Display[] displays() {
        return context.getSystemService(DisplayManager.class).getDisplays();
    }

    @Test
    public void screenSharing() {
        init(new QNRTCSetting());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(QNScreenVideoTrack.requestPermission(activity));
        assertEquals(8000, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertFalse(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_CANCELED, null));
        QNRTCCore.createScreenVideoTrack(new QNScreenVideoTrackConfig());
        assertEquals(1, displays().length);
        assertTrue(QNScreenVideoTrack.checkActivityResult(8000, Activity.RESULT_OK, new Intent()));
        assertTrue(QNScreenVideoTrack.checkActivityResult(1, Activity.RESULT_CANCELED, null));
        QNScreenVideoTrack track = QNRTCCore.createScreenVideoTrack(new QNScreenVideoTrackConfig()
                .setVideoEncoderConfig(new QNVideoEncoderConfig(1280, 720, 15, 1200)));
        Display display = displays()[1];
        assertEquals("1280x720", display.getWidth() + "x" + display.getHeight());
        QNRTCCore.deinit();
        assertEquals(1, displays().length);
    }

    @Test
    public void customVideoTrack() {
        init(new QNRTCSetting());
        QNCustomVideoTrack track = QNRTCCore.createCustomVideoTrack(new QNCustomVideoTrackConfig());
        QNTextureView view = new QNTextureView(context);
        track.play(view);
        NativeEngine.Track t = NativeEngine.track(track.getTrackID());
        track.pushVideoFrame(QNVideoFrame.createFromNV21(new byte[320 * 240 * 3 / 2], 320, 240, 90, 1234));
        assertEquals("1 240x320 90 1234 240", engine(t) + " " + t.lastTimestampNs + " " + view.getLastFrameWidth());
        track.pushVideoFrame(QNVideoFrame.createFromNV21(new byte[16 * 16 * 3 / 2], 16, 16, 0, 0));
        // A zero timestamp is replaced with elapsed realtime in nanoseconds; the test clock stands
        // still, so this reading matches the value used.
        long wallClock = SystemClock.elapsedRealtime() * 1000000;
        assertEquals(wallClock, t.lastTimestampNs);
        float[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        QNTexture texture = QNTexture.create(7, QNTexture.TextureType.RGB, identity, new Handler(Looper.getMainLooper()));
        track.pushVideoFrame(QNVideoFrame.createFromTextureRGB(texture, 64, 48, 180, 5678));
        // The texture frame's 5678 also comes out as that clock value, while the first NV21 frame
        // kept 1234; all three frames reached the view.
        assertEquals("3 64x48 180 " + wallClock + " 3", engine(t) + " " + t.lastTimestampNs + " " + view.getFramesReceived());
        QNRTCCore.deinit();
        // After deinit, pushed frames no longer reach the engine, so the count stays 3.
        track.pushVideoFrame(QNVideoFrame.createFromNV21(new byte[16 * 16 * 3 / 2], 16, 16, 0, 1));
        assertEquals(3, t.frames);
    }

    @Test
    public void renderingRemoteVideoAndSei() {
        init(new QNRTCSetting());
        QNCustomVideoTrack local = QNRTCCore.createCustomVideoTrack(new QNCustomVideoTrackConfig());
        QNRTCClient client = joinedClient("alice");
        NativeEngine.remoteJoin("bob", "");
        // Gives the id of bob's published video track, which is used to inject frames and to read
        // its engine state.
        String id = NativeEngine.remotePublish("bob", true, "cam", true);
        idle();
        QNRemoteVideoTrack remote = client.getRemoteUser("bob").getVideoTracks().get(0);
        remote.setVideoFrameListener(frames::add);
        QNSurfaceView surface = new QNSurfaceView(context);
        QNTextureView texture = new QNTextureView(context);
        remote.play(surface);
        local.play(surface);
        assertEquals(RendererCommon.ScalingType.SCALE_ASPECT_FILL, surface.getScalingType());
        VideoFrame frame = new VideoFrame(new NV21Buffer(new byte[64 * 48 * 3 / 2], 64, 48, null), 90, 42);
        NativeEngine.remoteVideoFrame(id, frame);
        // Moving the remote track to the texture view and then to no view decides which view gets
        // each frame; the listener gets all three frames either way.
        remote.play(texture);
        NativeEngine.remoteVideoFrame(id, frame);
        remote.play(null);
        NativeEngine.remoteVideoFrame(id, frame);
        // The 64x48 frame rotated by 90 shows 48 wide in the texture view, while the listener gets
        // the unrotated width 64 with rotation 90 and timestamp 42 kept.
        assertEquals("1 1 3 48 64 90 42", surface.getFramesReceived() + " " + texture.getFramesReceived() + " "
                + frames.size() + " " + texture.getLastFrameWidth() + " " + frames.get(2).width + " "
                + frames.get(2).rotation + " " + frames.get(2).timestampNs);
        assertTrue(remote.isMultiProfileEnabled());
        remote.setProfile(QNTrackProfile.LOW);
        // The chosen profile is passed down to the engine track.
        assertEquals(QNTrackProfile.LOW, NativeEngine.track(id).profile);

        local.sendSEI("a", 2);
        byte[] uuid = new byte[16];
        uuid[15] = 1;
        local.sendSEI("b", uuid, 3);
        // Without a uuid the entry shows "-"; a 16-byte uuid ending in 1 is written in UUID form,
        // followed by the number argument and the content.
        assertEquals(Arrays.asList("-|2|a", "00000000-0000-0000-0000-000000000001|3|b"),
                NativeEngine.track(local.getTrackID()).seis);
        QNRTCCore.deinit();
        // After deinit, neither view is still initialized.
        assertFalse(surface.isInitialized() || texture.isInitialized());
    }
}
