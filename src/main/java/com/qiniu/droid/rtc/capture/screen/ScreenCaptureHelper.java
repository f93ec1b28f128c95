/*
 * Runs the Android screen-capture consent flow and then builds a WebRTC screen capturer from its
 * result. requestScreenCapture opens the system consent screen for a result. The host activity
 * must pass its onActivityResult arguments to handleActivityResult, which records the grant and
 * the result intent in static state that createCapturer then reads. That state is shared by the
 * whole process, so the last recorded result wins.
 */
package com.qiniu.droid.rtc.capture.screen;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.qiniu.droid.rtc.utils.RtcLog;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class ScreenCaptureHelper {
    /**
     * Ties the consent result back to handleActivityResult; results carrying other request codes
     * are ignored.
     */
    private static final int SCREEN_CAPTURE_REQUEST_CODE = 8000;

    private static Intent resultIntent = null;
    private static boolean permissionGranted = false;

    public ScreenCaptureHelper() {
    }

    public static void requestScreenCapture(Activity activity) {
        Application application = activity.getApplication();
        MediaProjectionManager mediaProjectionManager =
                (MediaProjectionManager) application.getSystemService("media_projection");
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        activity.startActivityForResult(intent, SCREEN_CAPTURE_REQUEST_CODE);
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {
            // A later denial clears the flag but keeps the earlier intent; createCapturer checks
            // only the flag.
            permissionGranted = resultCode == Activity.RESULT_OK;
            if (permissionGranted) {
                resultIntent = data;
            }
        }
        // For a foreign request code this returns the previous grant state unchanged.
        return permissionGranted;
    }

    public static VideoCapturer createCapturer() {
        if (!permissionGranted) {
            RtcLog.e("ScreenCapture", "User didn't approve permission to screen capture.");
            // Callers must check for null; without a grant no capturer is built.
            return null;
        }
        return new ScreenCapturerAndroid(resultIntent, new MediaProjection.Callback() {
            public void onStop() {
                RtcLog.i("ScreenCapture", "Screen capture stopped.");
            }
        });
    }
}
