/*
 * Keeps QNAudioEffect objects by id in a concurrent map and forwards every control call to static
 * natives with the handle set by setNativeMixer. Each method reads the volatile handle once, so
 * the zero check and the native call use the same value. start is the only call that uses the map,
 * passing the stored file path and loop count; the others pass the id straight through. Engine
 * events arrive through the listener methods and are reposted to the main thread.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioEffect;
import com.qiniu.droid.rtc.QNAudioEffectMixer;
import com.qiniu.droid.rtc.QNAudioEffectMixerListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Java side of an engine sound-effect mixer. Effects are created here and kept by id; start hands
 * the effect's file and loop count to the engine. Without a native handle (before setNativeMixer
 * or after release) every operation does nothing and returns false or 0. Engine events are
 * posted to the main looper and passed to the user listener.
 */
public class RTCAudioEffectMixer implements QNAudioEffectMixer, QNAudioEffectMixerListener {
    /**
     * May be null; the posted callbacks check it before each call.
     */
    private final QNAudioEffectMixerListener userListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Concurrent so that createAudioEffect and start may run on different threads without a lock.
     */
    private final Map<Integer, QNAudioEffect> effects = new ConcurrentHashMap<>();
    private volatile long nativeMixer;

    public RTCAudioEffectMixer(QNAudioEffectMixerListener userListener) {
        this.userListener = userListener;
    }

    public void setNativeMixer(long nativeMixer) {
        this.nativeMixer = nativeMixer;
    }

    public long getNativeMixer() {
        return nativeMixer;
    }

    public void release() {
        // Only forgets the handle and the effects; the native mixer itself is not freed here, and
        // later calls return false or 0.
        nativeMixer = 0;
        effects.clear();
    }

    /**
     * A later effect with the same id replaces the earlier one.
     */
    @Override
    public QNAudioEffect createAudioEffect(int audioEffectId, String filePath) {
        // start reads the path and loop count from the stored instance each time it runs, so the
        // returned object is the one that counts.
        QNAudioEffect effect = new QNAudioEffect(audioEffectId, filePath);
        effects.put(audioEffectId, effect);
        return effect;
    }

    /**
     * Fails for an id that createAudioEffect has not made.
     */
    @Override
    public boolean start(int audioEffectId) {
        long mixer = nativeMixer;
        QNAudioEffect effect = effects.get(audioEffectId);
        // Example: with a handle set, start(3) before createAudioEffect(3, path) returns false
        // without reaching the engine.
        return mixer != 0 && effect != null
                && nativeStart(mixer, audioEffectId, effect.getFilePath(), effect.getLoopCount());
    }

    @Override
    public boolean stop(int audioEffectId) {
        long mixer = nativeMixer;
        // Unlike start, this does not require the id to be known; it goes to the engine as given.
        return mixer != 0 && nativeStop(mixer, audioEffectId);
    }

    @Override
    public boolean pause(int audioEffectId) {
        long mixer = nativeMixer;
        return mixer != 0 && nativePause(mixer, audioEffectId);
    }

    @Override
    public boolean resume(int audioEffectId) {
        long mixer = nativeMixer;
        return mixer != 0 && nativeResume(mixer, audioEffectId);
    }

    @Override
    public boolean stopAll() {
        long mixer = nativeMixer;
        return mixer != 0 && nativeStopAll(mixer);
    }

    @Override
    public boolean pauseAll() {
        long mixer = nativeMixer;
        return mixer != 0 && nativePauseAll(mixer);
    }

    @Override
    public boolean resumeAll() {
        long mixer = nativeMixer;
        return mixer != 0 && nativeResumeAll(mixer);
    }

    @Override
    public long getCurrentPosition(int audioEffectId) {
        long mixer = nativeMixer;
        // Returns 0 without a handle, as getVolume below does.
        return mixer != 0 ? nativeGetCurrentPosition(mixer, audioEffectId) : 0;
    }

    @Override
    public void setVolume(int audioEffectId, float volume) {
        long mixer = nativeMixer;
        if (mixer != 0) {
            nativeSetVolume(mixer, audioEffectId, volume);
        }
    }

    @Override
    public float getVolume(int audioEffectId) {
        long mixer = nativeMixer;
        return mixer != 0 ? nativeGetVolume(mixer, audioEffectId) : 0;
    }

    @Override
    public void setAllEffectsVolume(float volume) {
        long mixer = nativeMixer;
        if (mixer != 0) {
            nativeSetAllEffectsVolume(mixer, volume);
        }
    }

    @Override
    public void onFinished(int id) {
        // Whatever thread calls this, the user listener runs later on the main thread; the
        // finished effect stays in the map.
        mainHandler.post(() -> {
            if (userListener != null) {
                userListener.onFinished(id);
            }
        });
    }

    @Override
    public void onError(int id, String errorMessage) {
        mainHandler.post(() -> {
            if (userListener != null) {
                userListener.onError(id, errorMessage);
            }
        });
    }

    /**
     * Each native receives the handle read by its caller; the map is never passed, only the id
     * and, for start, the path and loop count.
     */
    private static native boolean nativeStart(long mixer, int effectId, String filePath, int loopCount);

    private static native boolean nativeStop(long mixer, int effectId);

    private static native boolean nativePause(long mixer, int effectId);

    private static native boolean nativeResume(long mixer, int effectId);

    private static native boolean nativeStopAll(long mixer);

    private static native boolean nativePauseAll(long mixer);

    private static native boolean nativeResumeAll(long mixer);

    private static native long nativeGetCurrentPosition(long mixer, int effectId);

    private static native void nativeSetVolume(long mixer, int effectId, float volume);

    private static native float nativeGetVolume(long mixer, int effectId);

    private static native void nativeSetAllEffectsVolume(long mixer, float volume);
}
