// Stand-in for the SDK's native engine: MicrophoneAudioTrackImpl's natives. Captured audio is
// counted per track and, with ear monitoring on, handed back as the mixed frame to play locally.
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.renderer.audio.ShadowRTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.ShadowRTCAudioMusicMixer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

@Implements(MicrophoneAudioTrackImpl.class)
public class ShadowMicrophoneAudioTrackImpl {
    @Implementation
    protected static long nativeCreateAudioMusicMixer(long track, String musicFile, QNAudioMusicMixerListener listener) {
        long mixer = ShadowRTCAudioMusicMixer.create(musicFile, listener);
        track(track).OnNativeAudioMusicMixerListenerSet(mixer);
        return mixer;
    }

    @Implementation
    protected static void nativeDestroyAudioMusicMixer(long track, long mixer, long listener) {
        ShadowRTCAudioMusicMixer.destroy(mixer);
    }

    @Implementation
    protected static long nativeCreateAudioEffectMixer(long track, QNAudioEffectMixerListener listener) {
        long mixer = ShadowRTCAudioEffectMixer.create(listener);
        track(track).OnNativeAudioEffectMixerListenerSet(mixer);
        return mixer;
    }

    @Implementation
    protected static void nativeDestroyAudioEffectMixer(long track, long mixer, long listener) {
        ShadowRTCAudioEffectMixer.destroy(mixer);
    }

    @Implementation
    protected static void nativeOnAudioFrameCaptured(long observer, ByteBuffer buffer, int size, int bit, int sampleRate, int channel) {
        NativeEngine.Track t = NativeEngine.observed(observer);
        if (t == null) {
            return;
        }
        t.count(size, 0, 0);
        if (t.earMonitor) {
            ((MicrophoneAudioTrackImpl) t.javaTrack).OnMixedAudioFrameAvailable(buffer.duplicate(), size, bit, sampleRate, channel);
        }
    }

    @Implementation
    protected static void nativeSetEarMonitorEnabled(long track, boolean enabled) {
        NativeEngine.track(track).earMonitor = enabled;
    }

    @Implementation
    protected static boolean nativeIsEarMonitorEnabled(long track) {
        return NativeEngine.track(track).earMonitor;
    }

    private static MicrophoneAudioTrackImpl track(long track) {
        return (MicrophoneAudioTrackImpl) NativeEngine.track(track).javaTrack;
    }
}
