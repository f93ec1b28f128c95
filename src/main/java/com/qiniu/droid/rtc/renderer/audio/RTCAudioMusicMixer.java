/*
 * Bridges a music mixer API to a native engine object known by a long handle, and relays the
 * engine's mixer events back to the app. Each control call reads the handle once and skips the
 * native call when it is 0. Otherwise it passes the handle as the first argument to a static
 * native method. The engine reports progress, state and errors through the listener methods. Each
 * of these posts a task to the main looper, so the app's listener always runs on the main thread,
 * in the order the events were posted.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.QNAudioMusicMixer;
import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.utils.MediaDurationUtils;

/**
 * Java side of an engine music mixer. Each operation goes to the engine through the native
 * handle; without one (before setNativeMixer or after release) it does nothing and returns
 * false or 0. Engine events are posted to the main looper and passed to the user listener.
 */
public class RTCAudioMusicMixer implements QNAudioMusicMixer, QNAudioMusicMixerListener {
    /**
     * May be null; each posted callback checks it, and events are then dropped.
     */
    private final QNAudioMusicMixerListener userListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so a handle set or cleared on one thread is seen by calls on other threads; 0 means
     * there is no engine mixer.
     */
    private volatile long nativeMixer;

    public RTCAudioMusicMixer(QNAudioMusicMixerListener userListener) {
        this.userListener = userListener;
    }

    public void setNativeMixer(long nativeMixer) {
        this.nativeMixer = nativeMixer;
    }

    public long getNativeMixer() {
        return nativeMixer;
    }

    public void release() {
        // Only forgets the handle and calls nothing on the engine; events posted afterwards still
        // reach the listener.
        nativeMixer = 0;
    }

    /**
     * Duration of the file in microseconds, 0 when unknown.
     */
    public static long getDuration(String filePath) {
        // Milliseconds times 1000, so a 3000 ms file gives 3,000,000 µs; the unknown case stays 0.
        return MediaDurationUtils.getDurationMs(filePath) * 1000L;
    }

    @Override
    public boolean start() {
        // Plays the file once.
        return start(1);
    }

    @Override
    public boolean start(int loopTimes) {
        // The volatile field is read once so the check and the native call use the same value;
        // with two separate reads, a release in between would pass 0 to the engine.
        long mixer = nativeMixer;
        return mixer != 0 && nativeStart(mixer, loopTimes);
    }

    @Override
    public boolean stop() {
        long mixer = nativeMixer;
        return mixer != 0 && nativeStop(mixer);
    }

    @Override
    public boolean pause() {
        long mixer = nativeMixer;
        return mixer != 0 && nativePause(mixer);
    }

    @Override
    public boolean resume() {
        long mixer = nativeMixer;
        return mixer != 0 && nativeResume(mixer);
    }

    @Override
    public boolean seekTo(long timeUs) {
        long mixer = nativeMixer;
        return mixer != 0 && nativeSeekTo(mixer, timeUs);
    }

    @Override
    public void setMixingVolume(float volume) {
        long mixer = nativeMixer;
        if (mixer != 0) {
            nativeSetMixingVolume(mixer, volume);
        }
    }

    @Override
    public float getMixingVolume() {
        long mixer = nativeMixer;
        // Returns 0 with no handle, which a caller cannot tell apart from a real volume of 0.
        return mixer != 0 ? nativeGetMixingVolume(mixer) : 0;
    }

    @Override
    public void setStartPosition(long position) {
        long mixer = nativeMixer;
        if (mixer != 0) {
            nativeSetStartPosition(mixer, position);
        }
    }

    @Override
    public long getStartPosition() {
        long mixer = nativeMixer;
        return mixer != 0 ? nativeGetStartPosition(mixer) : 0;
    }

    @Override
    public long getCurrentPosition() {
        long mixer = nativeMixer;
        return mixer != 0 ? nativeGetCurrentPosition(mixer) : 0;
    }

    @Override
    public void onMixing(long currentTimeUs) {
        // Runs on whatever thread the engine calls from; posting means that thread never waits for
        // the app's listener.
        mainHandler.post(() -> {
            if (userListener != null) {
                userListener.onMixing(currentTimeUs);
            }
        });
    }

    @Override
    public void onStateChanged(QNAudioMusicMixerState currentState) {
        mainHandler.post(() -> {
            if (userListener != null) {
                userListener.onStateChanged(currentState);
            }
        });
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        mainHandler.post(() -> {
            if (userListener != null) {
                userListener.onError(errorCode, errorMessage);
            }
        });
    }

    private static native boolean nativeStart(long mixer, int loopCount);

    private static native boolean nativeStop(long mixer);

    private static native boolean nativePause(long mixer);

    private static native boolean nativeResume(long mixer);

    private static native boolean nativeSeekTo(long mixer, long timeUs);

    private static native void nativeSetMixingVolume(long mixer, float volume);

    private static native float nativeGetMixingVolume(long mixer);

    private static native void nativeSetStartPosition(long mixer, long positionUs);

    private static native long nativeGetStartPosition(long mixer);

    private static native long nativeGetCurrentPosition(long mixer);
}
