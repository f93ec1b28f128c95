// Stand-in for the SDK's native engine: one file played by a music or effect mixer. The position
// runs on the main looper clock (SystemClock.uptimeMillis, which ShadowLooper.idleFor advances)
// over the file's duration from its metadata; every loop starts at startUs.
package com.qiniu.droid.rtc.renderer.audio;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.utils.MediaDurationUtils;

class Playback {
    private static final long TICK_MS = 100;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long durationUs;
    QNAudioMusicMixerState state = QNAudioMusicMixerState.IDLE;
    float volume = 1;
    long startUs, posUs;
    private int loopsLeft;
    private long lastMs;

    Playback(String file) {
        durationUs = file == null ? 0 : MediaDurationUtils.getDurationMs(file) * 1000L;
    }

    /** Plays loops times (0 or less: until stopped) from startUs; false when there is nothing to play. */
    boolean start(int loops, Runnable tick) {
        if (startUs >= durationUs) {
            return false;
        }
        loopsLeft = loops;
        posUs = startUs;
        setState(QNAudioMusicMixerState.MIXING, tick);
        return true;
    }

    /** Moves to state from the given states only; MIXING schedules tick on the clock. */
    boolean move(QNAudioMusicMixerState to, Runnable tick, QNAudioMusicMixerState... from) {
        advance();
        for (QNAudioMusicMixerState s : from) {
            if (s == state) {
                setState(to, tick);
                return true;
            }
        }
        return false;
    }

    boolean seek(long us, Runnable tick) {
        advance();
        if (us < 0 || us > durationUs) {
            return false;
        }
        posUs = us;
        if (state == QNAudioMusicMixerState.MIXING) {
            setState(state, tick);
        }
        return true;
    }

    /** Folds the time played since the last call into the position; true when the last loop ends. */
    boolean advance() {
        long now = SystemClock.uptimeMillis();
        if (state == QNAudioMusicMixerState.MIXING) {
            posUs += (now - lastMs) * 1000;
            while (state == QNAudioMusicMixerState.MIXING && posUs >= durationUs) {
                if (--loopsLeft == 0) {
                    posUs = durationUs;
                    state = QNAudioMusicMixerState.COMPLETED;
                } else {
                    posUs -= durationUs - startUs;
                }
            }
        }
        lastMs = now;
        return state == QNAudioMusicMixerState.COMPLETED;
    }

    /** Runs tick again at the next progress step or at the end of the loop, whichever is sooner. */
    void schedule(Runnable tick) {
        long ms = Math.max(1, Math.min(TICK_MS, (durationUs - posUs + 999) / 1000));
        handler.postAtTime(tick, this, lastMs + ms);
    }

    void release() {
        handler.removeCallbacksAndMessages(this);
    }

    private void setState(QNAudioMusicMixerState to, Runnable tick) {
        state = to;
        lastMs = SystemClock.uptimeMillis();
        handler.removeCallbacksAndMessages(this);
        if (to == QNAudioMusicMixerState.MIXING) {
            schedule(tick);
        } else if (to == QNAudioMusicMixerState.STOPPED) {
            posUs = 0;
        }
    }
}
