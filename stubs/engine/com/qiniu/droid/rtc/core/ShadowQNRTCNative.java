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
import com.qiniu.droid.rtc.track.LocalTrackImpl;
import com.qiniu.droid.rtc.track.LocalVideoTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.EngineFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.function.BiConsumer;
import java.util.function.LongFunction;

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
        return observed(config.getTag(), false, MicrophoneAudioTrackImpl::new, MicrophoneAudioTrackImpl::setNativeFrameObserver);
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
        return observed(config.getTag(), true, CameraVideoTrackImpl::new, LocalVideoTrackImpl::setNativeFrameObserver);
    }

    @Implementation
    protected static ScreenVideoTrackImpl nativeCreateScreenVideoTrack(QNScreenVideoTrackConfig config) {
        return observed(config.getTag(), true, ScreenVideoTrackImpl::new, LocalVideoTrackImpl::setNativeFrameObserver);
    }

    @Implementation
    protected static CustomVideoTrackImpl nativeCreateCustomVideoTrack(QNCustomVideoTrackConfig config) {
        return observed(config.getTag(), true, CustomVideoTrackImpl::new, LocalVideoTrackImpl::setNativeFrameObserver);
    }

    /**
     * Builds the Java track through its constructor and hands it the observer through which its
     * captured frames reach the engine.
     */
    private static <T extends LocalTrackImpl> T observed(String tag, boolean video, LongFunction<T> create,
                                                         BiConsumer<T, Long> setObserver) {
        NativeEngine.Track t = NativeEngine.newLocalTrack(tag, video);
        T track = create.apply(t.handle);
        t.javaTrack = track;
        setObserver.accept(track, NativeEngine.observe(t));
        return track;
    }

    @Implementation
    protected static void nativeReportPlatformEvent(PlatformEvent.PlatformEventType type, Object event) {
        NativeEngine.report(type, event);
    }
}
