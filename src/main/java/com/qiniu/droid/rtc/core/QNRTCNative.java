/*
 * Package-private static wrappers let only this package start and stop the engine, create clients
 * and obtain local tracks. Each wrapper passes its arguments straight to a private native method
 * and returns that method's result unchanged. The public report methods are the entry for other
 * packages, and all of them end in nativeReportPlatformEvent. Track objects come back already
 * constructed by the native side, so callers such as RTCManager only finish setting them up.
 */
package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;

/**
 * JNI bridge to the native engine: engine start and stop, clients, local tracks and event reports.
 * The native side builds each local track through its @CalledByNative constructor.
 */
public class QNRTCNative {
    /**
     * Per RTCManager, this runs only after WebRTC is initialised and the audio device started,
     * because the native engine takes its EGL context and audio renderer from that manager.
     */
    static void init(QNRTCSetting setting, String filesDirPath) {
        nativeInit(setting, filesDirPath);
    }

    static void deinit() {
        nativeDeinit();
    }

    /**
     * The long is whatever handle the native side returns for the new client; this wrapper neither
     * checks nor keeps it.
     */
    static long createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return nativeCreateClient(config, listener);
    }

    /**
     * Each track factory returns the object the native side built; RTCManager then initialises it
     * with the same config before handing it out.
     */
    static MicrophoneAudioTrackImpl createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        return nativeCreateMicrophoneAudioTrack(config);
    }

    static CustomAudioTrackImpl createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        return nativeCreateCustomAudioTrack(config);
    }

    static CameraVideoTrackImpl createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        return nativeCreateCameraVideoTrack(config);
    }

    static ScreenVideoTrackImpl createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return nativeCreateScreenVideoTrack(config);
    }

    static CustomVideoTrackImpl createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return nativeCreateCustomVideoTrack(config);
    }

    /**
     * event is the PlatformEvent class that matches type; native code reads it through its
     * @CalledByNative getters.
     */
    public static void reportPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        nativeReportPlatformEvent(type, event);
    }

    /**
     * Both reportEvent overloads and reportSdkError only delegate to reportPlatformEvent; the
     * one-argument forms fix the type to SDKError, so an error object always travels with its
     * matching type.
     */
    public static void reportEvent(PlatformEvent.PlatformEventType type, Object event) {
        reportPlatformEvent(type, event);
    }

    public static void reportEvent(PlatformEvent.EventSDKError error) {
        reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, error);
    }

    public static void reportSdkError(PlatformEvent.EventSDKError error) {
        reportPlatformEvent(PlatformEvent.PlatformEventType.SDKError, error);
    }

    /**
     * The native methods stay private, so every call into the engine goes through the static
     * wrappers above and their argument order.
     */
    private static native void nativeInit(QNRTCSetting setting, String filesDirPath);

    private static native void nativeDeinit();

    private static native long nativeCreateClient(QNRTCClientConfig config, QNClientEventListener listener);

    private static native MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config);

    private static native CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config);

    private static native CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config);

    private static native ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config);

    private static native CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config);

    private static native void nativeReportPlatformEvent(PlatformEvent.PlatformEventType type, Object event);
}
