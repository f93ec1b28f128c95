package com.qiniu.droid.rtc;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import com.qiniu.droid.rtc.capture.screen.ScreenCaptureHelper;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RtcLog;

/**
 * Every static helper here first reports an APIFired event, then acts.
 */
public interface QNScreenVideoTrack extends QNLocalVideoTrack {
    String TAG = "QNScreenVideoTrack";

    /**
     * 请求录屏权限请求的请求码
     */
    int SCREEN_CAPTURE_PERMISSION_REQUEST_CODE = 8000;

    /**
     * 申请屏幕录制权限，可通过在 Activity {@link Activity#onActivityResult(int, int, Intent)}中调用
     * {@link QNScreenVideoTrack#checkActivityResult(int, int, Intent)} 处理返回结果
     *
     * @param activity 用于唤起权限申请的 Activity
     * @return true： OS API >= 21 false：OS API < 21
     */
    static boolean requestPermission(Activity activity) {
        QNRTCNative.reportEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.RequestPermission));
        // isScreenCaptureSupported() reports its own event as well, so a single requestPermission
        // call reports two events.
        if (isScreenCaptureSupported()) {
            ScreenCaptureHelper.requestScreenCapture(activity);
            return true;
        } else {
            RtcLog.e(TAG, "OS API < 21, unable to use screen capture");
            return false;
        }
    }

    /**
     * 检查设备是否支持录屏操作
     *
     * @return true: 支持， false：不支持
     */
    static boolean isScreenCaptureSupported() {
        QNRTCNative.reportEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.IsScreenCaptureSupported));
        // Screen capture needs API level 21 (LOLLIPOP) or later. The other helpers are not gated
        // on this check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * 处理申请录屏权限的 Activity 返回
     *
     * @param requestCode 请求码
     * @param resultCode  返回码
     * @param intent      返回的 Intent
     * @return true： 返回结果包含录屏权限 false：不包含录屏权限 即本次录屏权限申请失败
     */
    static boolean checkActivityResult(int requestCode, int resultCode, Intent intent) {
        QNRTCNative.reportEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CheckActivityResult));
        // Whether the result grants screen capture is decided entirely by ScreenCaptureHelper,
        // using the request code, result code and intent.
        return ScreenCaptureHelper.handleActivityResult(requestCode, resultCode, intent);
    }
}
