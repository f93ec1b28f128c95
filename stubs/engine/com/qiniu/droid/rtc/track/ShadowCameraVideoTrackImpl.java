// Stand-in for the SDK's native engine: CameraVideoTrackImpl's capture-start native.
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CameraVideoTrackImpl.class)
public class ShadowCameraVideoTrackImpl {
    @Implementation
    protected static void nativeStartCapture(long track) {
        // Only sets a flag; no camera opens, unlike the real engine.
        NativeEngine.track(track).capturing = true;
    }
}
