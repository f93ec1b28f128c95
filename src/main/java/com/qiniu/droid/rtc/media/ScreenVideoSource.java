/*
 * Screen-sharing video source whose capturer comes from ScreenCaptureHelper, so it uses the base
 * class's capture, preview and engine frame path unchanged.
 */
package com.qiniu.droid.rtc.media;

import com.qiniu.droid.rtc.capture.screen.ScreenCaptureHelper;

import org.webrtc.VideoCapturer;

/**
 * Screen-sharing source; the screen track sets its capture format to the encoder's.
 */
public class ScreenVideoSource extends RTCVideoTrackSource {

    @Override
    VideoCapturer createCapturer() {
        // Null (logged by the helper) until screen-capture permission has been granted.
        return ScreenCaptureHelper.createCapturer();
    }
}
