/*
 * Wraps a native microphone track and adds Java-side audio services around it. initialize attaches
 * the audio source, applies the config, registers this object for captured frames and starts an
 * AudioProcessor for local playback. Captured frames pass from the source into
 * onAudioFrameAvailable and on to the native frame observer. Mixed frames come back through
 * OnMixedAudioFrameAvailable into the AudioProcessor. Native code reports the observer and mixer
 * listener handles through the callback setters, and the release helpers pass those handles back
 * when a mixer is replaced or the track is destroyed.
 */
package com.qiniu.droid.rtc.track;

import android.media.AudioFormat;

import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioMixer;
import com.qiniu.droid.rtc.QNAudioMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioEffectMixer;
import com.qiniu.droid.rtc.renderer.audio.RTCAudioMusicMixer;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.AudioProcessor;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.nio.ByteBuffer;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class MicrophoneAudioTrackImpl extends LocalAudioTrackImpl
        implements QNAudioFrameListener, QNMicrophoneAudioTrack {

    private static final String TAG = "MicrophoneAudioTrackImpl";
    // pointer
    private long nativeMusicListener;
    /**
     * Native handles reported by the callbacks below, where zero means none is set. The release
     * helpers reset each listener handle to zero after passing it to the native destroy call.
     */
    private long nativeEffectListener;
    private long nativeFrameObserver;
    /**
     * Created in initialize and set to null by destroy. While it is null, volume changes and mixed
     * frames are ignored.
     */
    private AudioProcessor audioProcessor;
    /**
     * At most one mixer of each kind is held, because creating a new one first releases the old
     * one through the release helpers.
     */
    private QNAudioEffectMixer effectMixer;
    private QNAudioMusicMixer musicMixer;

    @CalledByNative
    public MicrophoneAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    @CalledByNative
    public void OnNativeAudioEffectMixerListenerSet(long nativeListener) {
        RtcLog.debug(TAG, "native_effect_listener : " + nativeListener);
        this.nativeEffectListener = nativeListener;
    }

    @CalledByNative
    public void OnNativeAudioMusicMixerListenerSet(long nativeListener) {
        RtcLog.debug(TAG, "native_music_listener : " + nativeListener);
        this.nativeMusicListener = nativeListener;
    }

    @CalledByNative
    public void setNativeFrameObserver(long observer) {
        nativeFrameObserver = observer;
    }

    @CalledByNative
    public void OnMixedAudioFrameAvailable(ByteBuffer buffer, int size, int bit, int sampleRate, int channel) {
        // Copies size bytes from the buffer's current position into a fresh array, which advances
        // the position. ByteBuffer.get throws BufferUnderflowException if fewer than size bytes
        // remain. The format arguments are not used here, since the processor was set up with the
        // source format in initialize.
        if (audioProcessor != null) {
            byte[] frameBuffer = new byte[size];
            buffer.get(frameBuffer);
            audioProcessor.write(frameBuffer, 0, size);
        }
    }

    @Override
    public void onAudioFrameAvailable(ByteBuffer buffer,
                                      int size,
                                      int bitsPerSample,
                                      int sampleRate,
                                      int numberOfChannels) {
        // Stays zero until native code supplies an observer, so frames captured before that are
        // dropped.
        if (nativeFrameObserver != 0) {
            nativeOnAudioFrameCaptured(nativeFrameObserver, buffer, size, bitsPerSample, sampleRate, numberOfChannels);
        }
    }

    public void initialize(RtcAudioManager audioManager, QNMicrophoneAudioTrackConfig config) {
        // setAudioSource comes first because applyConfig and addSourceFrameListener both go
        // through audioSource.
        super.setAudioSource(audioManager);
        applyConfig(config);
        audioSource.addSourceFrameListener(this);

        // A channel count of 1 picks mono output, and any other count picks stereo. If init
        // returns false, the processor is kept but never started, and later writes and volume
        // changes still reach it.
        audioProcessor = new AudioProcessor();
        // channel config 4 is mono output, 12 is stereo output; 2 is 16-bit PCM
        if (audioProcessor.init(audioSource.getAudioFormat().getSampleRate(),
                audioSource.getAudioFormat().getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) {
            audioProcessor.start();
        }

    }

    @Override
    public QNAudioMixer createAudioMixer(String musicFile, QNAudioMixerListener mixerListener) {
        // for report
        JSONObject logObj = new JSONObject();
        // The event is reported even for a null path. That call then returns null without creating
        // a mixer.
        JsonUtils.put(logObj, "music_path", musicFile == null ? "" : musicFile);
        JsonUtils.put(logObj, "valid_listener", mixerListener != null);
        QNRTCNative.reportPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.CreateAudioMixer, logObj.toString())
        );

        if (musicFile == null) {
            return null;
        }
        return QNInnerClassUtil.innerCreateAudioMixer(musicFile, mixerListener);
    }

    @Override
    public QNAudioMusicMixer createAudioMusicMixer(String musicFile, QNAudioMusicMixerListener musicMixerListener) {
        // Releasing first keeps a single music mixer per track. The Java wrapper is built before
        // the native mixer because native code receives it as the listener, and the returned
        // native handle is stored in the wrapper for later release.
        releaseAudioMusicMixer();
        musicMixer = new RTCAudioMusicMixer(musicMixerListener);
        long nativeMixer = nativeCreateAudioMusicMixer(getNativeTrack(), musicFile, (RTCAudioMusicMixer) musicMixer);
        ((RTCAudioMusicMixer) musicMixer).setNativeMixer(nativeMixer);
        return musicMixer;
    }

    @Override
    public QNAudioEffectMixer createAudioEffectMixer(QNAudioEffectMixerListener effectMixerListener) {
        // As with the music mixer, any previous effect mixer is destroyed first.
        releaseAudioEffectMixer();
        effectMixer = new RTCAudioEffectMixer(effectMixerListener);
        long nativeMixer = nativeCreateAudioEffectMixer(getNativeTrack(), (RTCAudioEffectMixer) effectMixer);
        ((RTCAudioEffectMixer) effectMixer).setNativeMixer(nativeMixer);
        return effectMixer;
    }

    @Override
    public void setEarMonitorEnabled(boolean enabled) {
        // Without a native track, setting is a silent no-op and isEarMonitorEnabled reports false.
        if (hasNativeTrack()) {
            nativeSetEarMonitorEnabled(getNativeTrack(), enabled);
        }
    }

    @Override
    public boolean isEarMonitorEnabled() {
        if (hasNativeTrack()) {
            return nativeIsEarMonitorEnabled(getNativeTrack());
        }
        return false;
    }



    @Override
    public void setMicrophoneEventListener(QNMicrophoneEventListener microphoneEventListener) {
        // The listener is only forwarded when a source is attached, but the API event is reported
        // either way.
        if (audioSource != null) {
            audioSource.setMicrophoneEventListener(microphoneEventListener);
        }

        // for report
        JSONObject logObj = new JSONObject();
        JsonUtils.put(logObj, "valid_listener", microphoneEventListener != null);
        QNRTCNative.reportPlatformEvent(
                PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetMicrophoneEventListener, logObj.toString())
        );
    }

    @Override
    public void setPlayingVolume(float volume) {
        // Only the AudioProcessor's playback volume changes; nothing is passed to native code.
        if (audioProcessor != null) {
            audioProcessor.setVolume(volume);
        }
    }

    @Override
    public void destroy() {
        // Playback stops and the frame listener is removed before the mixers go. The mixers are
        // released before super.destroy so that their native destroy calls still receive the track
        // handle.
        if (audioProcessor != null) {
            audioProcessor.release();
            audioProcessor = null;
        }
        if (audioSource != null) {
            audioSource.removeSourceFrameListener(this);
            audioSource.resetState();
        }

        releaseAudioEffectMixer();
        releaseAudioMusicMixer();
        super.destroy();

    }

    private void applyConfig(QNMicrophoneAudioTrackConfig microphoneAudioTrackConfig) {
        if (audioSource != null) {
            // External recording is turned off on every call. Sample rate and channel count come
            // from the configured audio quality. A null config throws only when a source is
            // attached.
            audioSource.setExternalAudioRecordEnabled(false);
            audioSource.setInputAudioParams(microphoneAudioTrackConfig.getAudioQuality().getSampleRate(),
                    microphoneAudioTrackConfig.getAudioQuality().getChannelCount());
            audioSource.setUseCommunicationMode(microphoneAudioTrackConfig.isCommunicationModeOn());
        }
    }

    private void releaseAudioMusicMixer() {
        // instanceof is false for null, so this is a no-op when no mixer exists. The native mixer
        // is destroyed together with the listener handle native code reported, before the Java
        // wrapper is released, and then the handle is reset to zero.
        if (musicMixer instanceof RTCAudioMusicMixer) {
            long nativeMixer = ((RTCAudioMusicMixer) musicMixer).getNativeMixer();
            nativeDestroyAudioMusicMixer(getNativeTrack(), nativeMixer, nativeMusicListener);
            nativeMusicListener = 0;
            ((RTCAudioMusicMixer) musicMixer).release();
            musicMixer = null;
        }
    }

    private void releaseAudioEffectMixer() {
        // The same no-op rule applies as for the music mixer. Here, however, the Java wrapper is
        // released and cleared before the native mixer and its listener handle are destroyed.
        if (effectMixer instanceof RTCAudioEffectMixer) {
            long nativeMixer = ((RTCAudioEffectMixer) effectMixer).getNativeMixer();
            ((RTCAudioEffectMixer) effectMixer).release();
            effectMixer = null;
            nativeDestroyAudioEffectMixer(getNativeTrack(), nativeMixer, nativeEffectListener);
            nativeEffectListener = 0;
        }
    }

    private static native long nativeCreateAudioMusicMixer(long nativeTrack, String musicFile, QNAudioMusicMixerListener musicMixerListener);

    private static native void nativeDestroyAudioMusicMixer(long nativeTrack, long nativeMixer, long nativeMusicListener);

    private static native long nativeCreateAudioEffectMixer(long nativeTrack, QNAudioEffectMixerListener effectMixerListener);

    private static native void nativeDestroyAudioEffectMixer(long nativeTrack, long nativeEffectMixer, long nativeEffectListener);

    private static native void nativeOnAudioFrameCaptured(long nativeObserver, ByteBuffer buffer, int size, int bit, int sampleRate, int channel);

    private static native void nativeSetEarMonitorEnabled(long nativeTrack, boolean enabled);

    private static native boolean nativeIsEarMonitorEnabled(long nativeTrack);
}
