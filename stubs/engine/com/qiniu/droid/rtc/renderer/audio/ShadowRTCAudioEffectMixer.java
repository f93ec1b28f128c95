// Stand-in for the SDK's native engine: the sound-effect mixer of a microphone track. Each started
// effect plays its file on the clock (see Playback) and raises onFinished when its last loop
// ends; a control call naming an effect that is not playing raises onError.
package com.qiniu.droid.rtc.renderer.audio;

import static com.qiniu.droid.rtc.QNAudioMusicMixerState.MIXING;
import static com.qiniu.droid.rtc.QNAudioMusicMixerState.PAUSED;

import com.qiniu.droid.rtc.QNAudioEffectMixerListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

@Implements(RTCAudioEffectMixer.class)
public class ShadowRTCAudioEffectMixer {
    private static final Map<Long, Mixer> mixers = new HashMap<>();
    private static long lastHandle;

    private static class Mixer {
        final QNAudioEffectMixerListener listener;
        final Map<Integer, Effect> effects = new LinkedHashMap<>();
        final Map<Integer, Float> volumes = new HashMap<>();
        float allVolume = 1;

        Mixer(QNAudioEffectMixerListener listener) {
            this.listener = listener;
        }

        Effect effect(int id) {
            Effect e = effects.get(id);
            if (e == null) {
                listener.onError(id, "effect " + id + " is not playing");
            }
            return e;
        }
    }

    private static class Effect extends Playback implements Runnable {
        final Mixer mixer;
        final int id;

        Effect(Mixer mixer, int id, String file) {
            super(file);
            this.mixer = mixer;
            this.id = id;
        }

        @Override
        public void run() {
            synchronized (ShadowRTCAudioEffectMixer.class) {
                if (advance()) {
                    mixer.effects.remove(id);
                    mixer.listener.onFinished(id);
                } else {
                    schedule(this);
                }
            }
        }
    }

    public static synchronized long create(QNAudioEffectMixerListener listener) {
        mixers.put(++lastHandle, new Mixer(listener));
        return lastHandle;
    }

    @Resetter
    public static synchronized void reset() {
        mixers.clear();
    }

    public static synchronized void destroy(long mixer) {
        Mixer m = mixers.remove(mixer);
        if (m != null) {
            stopAll(m);
        }
    }

    @Implementation
    protected static synchronized boolean nativeStart(long mixer, int effectId, String filePath, int loopCount) {
        Mixer m = mixers.get(mixer);
        // Only the file's duration is read. Its audio is never decoded or mixed into the track, as
        // the real mixer would do.
        Effect e = new Effect(m, effectId, filePath);
        Effect old = m.effects.put(effectId, e);
        if (old != null) {
            old.release();
        }
        if (!e.start(loopCount, e)) {
            m.effects.remove(effectId);
            m.listener.onError(effectId, "cannot play " + filePath);
            return false;
        }
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeStop(long mixer, int effectId) {
        Mixer m = mixers.get(mixer);
        Effect e = m.effect(effectId);
        if (e == null) {
            return false;
        }
        e.release();
        m.effects.remove(effectId);
        return true;
    }

    @Implementation
    protected static synchronized boolean nativePause(long mixer, int effectId) {
        Effect e = mixers.get(mixer).effect(effectId);
        return e != null && e.move(PAUSED, e, MIXING);
    }

    @Implementation
    protected static synchronized boolean nativeResume(long mixer, int effectId) {
        Effect e = mixers.get(mixer).effect(effectId);
        return e != null && e.move(MIXING, e, PAUSED);
    }

    @Implementation
    protected static synchronized boolean nativeStopAll(long mixer) {
        return stopAll(mixers.get(mixer));
    }

    private static boolean stopAll(Mixer m) {
        for (Effect e : m.effects.values()) {
            e.release();
        }
        m.effects.clear();
        return true;
    }

    @Implementation
    protected static synchronized boolean nativePauseAll(long mixer) {
        for (Effect e : mixers.get(mixer).effects.values()) {
            e.move(PAUSED, e, MIXING);
        }
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeResumeAll(long mixer) {
        for (Effect e : mixers.get(mixer).effects.values()) {
            e.move(MIXING, e, PAUSED);
        }
        return true;
    }

    @Implementation
    protected static synchronized long nativeGetCurrentPosition(long mixer, int effectId) {
        Effect e = mixers.get(mixer).effects.get(effectId);
        if (e == null) {
            return 0;
        }
        e.advance();
        return e.posUs;
    }

    @Implementation
    protected static synchronized void nativeSetVolume(long mixer, int effectId, float volume) {
        // The volume is only stored, since no effect audio is mixed here; in the real mixer it
        // sets the effect's loudness.
        mixers.get(mixer).volumes.put(effectId, volume);
    }

    @Implementation
    protected static synchronized float nativeGetVolume(long mixer, int effectId) {
        Mixer m = mixers.get(mixer);
        return m.volumes.getOrDefault(effectId, m.allVolume);
    }

    @Implementation
    protected static synchronized void nativeSetAllEffectsVolume(long mixer, float volume) {
        Mixer m = mixers.get(mixer);
        m.allVolume = volume;
        m.volumes.replaceAll((id, v) -> volume);
    }
}
