// Stand-in for the SDK's native engine: the music mixer of a microphone track. Each mixer plays
// its file on the clock (see Playback) and raises the events its states imply: MIXING on start
// and resume, PAUSED, STOPPED, COMPLETED when the last loop ends, onMixing with the position.
package com.qiniu.droid.rtc.renderer.audio;

import static com.qiniu.droid.rtc.QNAudioMusicMixerState.COMPLETED;
import static com.qiniu.droid.rtc.QNAudioMusicMixerState.MIXING;
import static com.qiniu.droid.rtc.QNAudioMusicMixerState.PAUSED;
import static com.qiniu.droid.rtc.QNAudioMusicMixerState.STOPPED;

import com.qiniu.droid.rtc.QNAudioMusicMixerListener;
import com.qiniu.droid.rtc.QNAudioMusicMixerState;
import com.qiniu.droid.rtc.QNErrorCode;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.HashMap;
import java.util.Map;

@Implements(RTCAudioMusicMixer.class)
public class ShadowRTCAudioMusicMixer {
    private static final Map<Long, Mixer> mixers = new HashMap<>();
    private static long lastHandle;

    private static class Mixer extends Playback implements Runnable {
        final String file;
        final QNAudioMusicMixerListener listener;

        Mixer(String file, QNAudioMusicMixerListener listener) {
            super(file);
            this.file = file;
            this.listener = listener;
        }

        @Override
        public void run() {
            synchronized (ShadowRTCAudioMusicMixer.class) {
                if (advance()) {
                    listener.onStateChanged(COMPLETED);
                } else if (state == MIXING) {
                    listener.onMixing(posUs);
                    schedule(this);
                }
            }
        }

        boolean to(QNAudioMusicMixerState to, QNAudioMusicMixerState... from) {
            if (!move(to, this, from)) {
                return false;
            }
            listener.onStateChanged(to);
            return true;
        }
    }

    public static synchronized long create(String musicFile, QNAudioMusicMixerListener listener) {
        mixers.put(++lastHandle, new Mixer(musicFile, listener));
        return lastHandle;
    }

    @Resetter
    public static synchronized void reset() {
        mixers.clear();
    }

    public static synchronized void destroy(long mixer) {
        Mixer m = mixers.remove(mixer);
        if (m != null) {
            m.release();
        }
    }

    @Implementation
    protected static synchronized boolean nativeStart(long mixer, int loopCount) {
        Mixer m = mixers.get(mixer);
        if (!m.start(loopCount, m)) {
            m.listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_IO_EXCEPTION, "cannot play " + m.file + " from " + m.startUs);
            return false;
        }
        m.listener.onStateChanged(MIXING);
        return true;
    }

    @Implementation
    protected static synchronized boolean nativeStop(long mixer) {
        return mixers.get(mixer).to(STOPPED, MIXING, PAUSED);
    }

    @Implementation
    protected static synchronized boolean nativePause(long mixer) {
        return mixers.get(mixer).to(PAUSED, MIXING);
    }

    @Implementation
    protected static synchronized boolean nativeResume(long mixer) {
        return mixers.get(mixer).to(MIXING, PAUSED);
    }

    @Implementation
    protected static synchronized boolean nativeSeekTo(long mixer, long timeUs) {
        Mixer m = mixers.get(mixer);
        return m.seek(timeUs, m);
    }

    @Implementation
    protected static synchronized void nativeSetMixingVolume(long mixer, float volume) {
        // The volume is only stored, since no audio is mixed here; the real mixer scales the music
        // by it.
        mixers.get(mixer).volume = volume;
    }

    @Implementation
    protected static synchronized float nativeGetMixingVolume(long mixer) {
        return mixers.get(mixer).volume;
    }

    @Implementation
    protected static synchronized void nativeSetStartPosition(long mixer, long positionUs) {
        mixers.get(mixer).startUs = positionUs;
    }

    @Implementation
    protected static synchronized long nativeGetStartPosition(long mixer) {
        return mixers.get(mixer).startUs;
    }

    @Implementation
    protected static synchronized long nativeGetCurrentPosition(long mixer) {
        Mixer m = mixers.get(mixer);
        m.advance();
        return m.posUs;
    }
}
