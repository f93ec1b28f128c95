// Stand-in for the SDK's native engine: QNRTCNative's natives (engine start and stop, clients,
// local tracks, event reports), run by the in-memory room.
package com.qiniu.droid.rtc.core;

import com.qiniu.droid.rtc.NativeEngine;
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
import com.qiniu.droid.rtc.utils.EngineFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QNRTCNative.class)
public class ShadowQNRTCNative {
    /** The engine's factory, built as the real engine does once it has the setting. */
    public static Object factory;

    @Implementation
    protected static void nativeInit(QNRTCSetting setting, String filesDirPath) {
        NativeEngine.setting = setting;
        NativeEngine.filesDir = filesDirPath;
        factory = EngineFactory.create(setting);
    }

    @Implementation
    protected static void nativeDeinit() {
        EngineFactory.dispose(factory);
        factory = null;
        NativeEngine.reset();
    }

    @Implementation
    protected static long nativeCreateClient(QNRTCClientConfig config, QNClientEventListener listener) {
        return NativeEngine.createClient(config, listener);
    }

    @Implementation
    protected static MicrophoneAudioTrackImpl nativeCreateMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(config.getTag(), false);
        MicrophoneAudioTrackImpl track = new MicrophoneAudioTrackImpl(t.handle);
        t.javaTrack = track;
        track.setNativeFrameObserver(NativeEngine.observe(t));
        return track;
    }

    @Implementation
    protected static CustomAudioTrackImpl nativeCreateCustomAudioTrack(QNCustomAudioTrackConfig config) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(config.getTag(), false);
        CustomAudioTrackImpl track = new CustomAudioTrackImpl(t.handle);
        t.javaTrack = track;
        // Pushed audio reaches the engine as the audio device's recorded audio.
        t.counter = (data, size, bits, rate, channels) -> t.count(size, 0, 0);
        QNRTCCore.getAudioRenderer().addSourceFrameListener(t.counter);
        return track;
    }

    @Implementation
    protected static CameraVideoTrackImpl nativeCreateCameraVideoTrack(QNCameraVideoTrackConfig config) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(config.getTag(), true);
        CameraVideoTrackImpl track = new CameraVideoTrackImpl(t.handle);
        t.javaTrack = track;
        track.setNativeFrameObserver(NativeEngine.observe(t));
        return track;
    }

    @Implementation
    protected static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(config.getTag(), true);
        ScreenVideoTrackImpl track = new ScreenVideoTrackImpl(t.handle);
        t.javaTrack = track;
        track.setNativeFrameObserver(NativeEngine.observe(t));
        return track;
    }

    @Implementation
    protected static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(config.getTag(), true);
        CustomVideoTrackImpl track = new CustomVideoTrackImpl(t.handle);
        t.javaTrack = track;
        track.setNativeFrameObserver(NativeEngine.observe(t));
        return track;
    }

    @Implementation
    protected static void nativeReportPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        NativeEngine.report(type, event);
    }
}
