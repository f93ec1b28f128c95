/*
 * start replaces any session with a new thread running mix. That thread opens an AudioFileDecoder,
 * sets up a resampler and a local AudioProcessor, registers captureListener, and then decodes,
 * converts and offers chunks into the bounded musicQueue. On the capture thread, mixInto pulls
 * exactly one buffer's worth through takeMusic, which keeps a partly used chunk in pending and
 * pendingOffset across calls. stop clears running, asks the decoder to stop and joins the thread,
 * whose finally block unregisters the listener and releases everything. The running flag decides
 * whether stop or natural completion sends the closing callback.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.AudioFormat;
import android.media.MediaFormat;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.player.PlayerListener;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.AudioProcessor;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The mixed-audio renderer behind the deprecated QNAudioMixer. A thread decodes the music file,
 * converts it to the capture format and queues it. Each microphone buffer on the capture path
 * takes the same amount of music and is mixed in place (mic x microphone volume + music x music
 * volume) before it goes on to the engine, so the music is sent and advances at the capture
 * rate. Locally the music plays through an AudioProcessor at the playing volume; with ear
 * monitor on, the mixed buffer (the microphone too) plays instead.
 */
public class AudioMixer {
    private static final String TAG = "AudioMixer";
    // Decoded chunks (about 20 ms each) queued ahead of the capture path.
    private static final int QUEUE_CHUNKS = 8;

    private final RtcAudioManager audioManager;
    /**
     * The bound is the back-pressure: once QUEUE_CHUNKS chunks are waiting, the decode thread sits
     * in offer, so decoding never runs more than that far ahead of the capture rate.
     */
    private final BlockingQueue<byte[]> musicQueue = new ArrayBlockingQueue<>(QUEUE_CHUNKS);
    /**
     * Whichever of stop and the finishing thread flips it from true to false first owns the end:
     * stop sends onStopped, the thread sends onCompleted, never both.
     */
    private final AtomicBoolean running = new AtomicBoolean();
    /**
     * The format arguments are ignored; mixInto treats the buffer as 16-bit samples in the capture
     * format, which mix converted the music to.
     */
    private final QNAudioFrameListener captureListener = (buffer, size, bits, sampleRate, channels) -> mixInto(buffer, size);
    private volatile PlayerListener listener;
    // Never null: before the first start it is unopened, after a session it is released.
    private volatile AudioFileDecoder decoder = new AudioFileDecoder();
    private volatile AudioProcessor audioProcessor;
    private Thread mixThread;
    /**
     * Only mixInto checks it, so while paused the decode thread fills the queue and then waits in
     * offer until resume or stop.
     */
    private volatile boolean paused;
    private volatile boolean earMonitorEnabled;
    private volatile float microphoneVolume = 1f;
    private volatile float musicVolume = 1f;
    private volatile float playingVolume = 1f;
    // Head chunk partly taken by the capture path.
    private volatile byte[] pending;
    /**
     * Index of the next unread byte of pending; touched only by takeMusic on the capture thread.
     */
    private int pendingOffset;

    public AudioMixer(RtcAudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public void setPlayerListener(PlayerListener listener) {
        this.listener = listener;
        decoder.setListener(listener);
    }

    /**
     * Stops any music playing, then plays path loopTimes times; 0 or less loops until stop.
     */
    public synchronized void start(String path, int loopTimes) {
        // stop joins the old thread first, so its finally block has released the old decoder
        // before newDecoder replaces it.
        stop();
        newDecoder();
        paused = false;
        // Set before the thread starts so that the first running checks in mix see true.
        running.set(true);
        mixThread = new Thread(() -> {
            boolean completed = mix(path, loopTimes);
            PlayerListener l = listener;
            if (running.compareAndSet(true, false) && completed && l != null) {
                l.onCompleted();
            }
        }, "AudioMixer");
        mixThread.start();
    }

    public synchronized void stop() {
        if (!running.compareAndSet(true, false)) {
            return;
        }
        decoder.requestStop();
        try {
            mixThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag; onStopped is still sent even though the join ended
            // early.
            Thread.currentThread().interrupt();
        }
        PlayerListener l = listener;
        if (l != null) {
            l.onStopped();
        }
    }

    public void pause() {
        PlayerListener l = listener;
        if (running.get() && !paused) {
            paused = true;
            if (l != null) {
                l.onPaused();
            }
        }
    }

    public void resume() {
        PlayerListener l = listener;
        if (running.get() && paused) {
            paused = false;
            if (l != null) {
                l.onResumed();
            }
        }
    }

    /**
     * In microseconds; 0 while no file of the current session is open.
     */
    public long getDuration() {
        AudioFileDecoder d = decoder;
        return d.getFormat() == null ? 0 : d.getDurationUs();
    }

    /**
     * Decoding position in microseconds; 0 when nothing plays.
     */
    public long getCurrentPosition() {
        AudioFileDecoder d = decoder;
        // Locks the same decoder object that seekTo locks, so position reads and seeks do not
        // overlap.
        synchronized (d) {
            return Math.max(0, d.getPosition());
        }
    }

    /**
     * Without an open file the decoder reports ERROR_AUDIO_MIXING_SEEK_FAILED. Queued music is
     * dropped so the new position is heard at once.
     */
    public void seekTo(long timeUs) {
        AudioFileDecoder d = decoder;
        synchronized (d) {
            d.seek(timeUs);
        }
        musicQueue.clear();
    }

    public void setMixingVolume(float microphoneVolume, float musicVolume) {
        this.microphoneVolume = microphoneVolume;
        this.musicVolume = musicVolume;
    }

    public void setPlayingVolume(float volume) {
        playingVolume = volume;
        AudioProcessor p = audioProcessor;
        if (p != null) {
            p.setVolume(volume);
        }
    }

    public void enableEarMonitor(boolean enable) {
        earMonitorEnabled = enable;
    }

    public void release() {
        stop();
    }

    /**
     * The session, on the mixing thread. Returns true when every loop played to the end.
     */
    private boolean mix(String path, int loopTimes) {
        PlayerListener l = listener;
        if (l != null) {
            l.onPreparing();
        }
        AudioFileDecoder d = decoder;
        if (!open(d, path)) {
            return false;
        }
        MediaFormat format = d.getFormat();
        QNAudioFormat musicFormat = new QNAudioFormat(format.getInteger(MediaFormat.KEY_CHANNEL_COUNT),
                format.getInteger(MediaFormat.KEY_SAMPLE_RATE), 16);
        QNAudioFormat targetFormat = audioManager.getAudioFormat();
        RtcLog.i(TAG, "mixing " + path + " " + musicFormat + " into " + targetFormat);
        AudioResampler resampler = new AudioResampler();
        AudioProcessor processor = new AudioProcessor();
        // If the local player cannot be set up, the music is still mixed into the capture but is
        // not played locally.
        if (processor.init(targetFormat.getSampleRate(), targetFormat.getChannels() == 1
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)) {
            processor.setVolume(playingVolume);
            processor.start();
            audioProcessor = processor;
        }
        // Registered after the processor is published so mixInto can play locally from the first
        // buffer.
        audioManager.addCaptureFrameListener(captureListener);
        try {
            int played = 0;
            long loopBytes = 0;
            while (true) {
                ByteBuffer buffer = d.decodeNextBuffer();
                // Checked after each decode so that a stop arriving during decoding is seen before
                // anything more is queued.
                if (!running.get()) {
                    return false;
                }
                if (buffer == null) {
                    // End of the file: finish, or play it again from a newly opened decoder. A
                    // loop that gave no audio ends the session.
                    if (++played == loopTimes || loopBytes == 0) {
                        break;
                    }
                    loopBytes = 0;
                    d.release();
                    d = newDecoder();
                    if (!open(d, path)) {
                        return false;
                    }
                    continue;
                }
                byte[] pcm = new byte[buffer.remaining()];
                buffer.get(pcm);
                // The bytes are copied out before releaseBuffer, so the chunk no longer depends on
                // the decoder's buffer.
                d.releaseBuffer();
                if (pcm.length == 0) {
                    continue;
                }
                // Counted before resampling; it only tells whether this loop produced any audio.
                loopBytes += pcm.length;
                if (!musicFormat.equals(targetFormat)) {
                    pcm = resampler.resample(pcm, musicFormat, targetFormat);
                    if (pcm == null) {
                        reportError(QNErrorCode.ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED, "Audio mixing resample failed");
                        return false;
                    }
                }
                // Short timed offers let the thread notice stop within about 20 ms even while the
                // queue stays full, for example while paused.
                while (!musicQueue.offer(pcm, 20, TimeUnit.MILLISECONDS)) {
                    if (!running.get()) {
                        return false;
                    }
                }
            }
            // Completed once the capture path has taken the rest of the music.
            while (running.get() && (!musicQueue.isEmpty() || pending != null)) {
                Thread.sleep(10);
            }
            return true;
        } catch (InterruptedException e) {
            return false;
        } finally {
            // Removal waits for a capture buffer in progress, so nothing reads the queue after it.
            audioManager.removeCaptureFrameListener(captureListener);
            // Cleared before release so later setPlayingVolume and mixInto calls no longer reach
            // the player.
            audioProcessor = null;
            processor.release();
            resampler.release();
            d.release();
            musicQueue.clear();
            pending = null;
        }
    }

    /**
     * Publishing the new decoder makes getDuration, getCurrentPosition and seekTo act on the loop
     * now playing.
     */
    private AudioFileDecoder newDecoder() {
        AudioFileDecoder d = new AudioFileDecoder();
        d.setListener(listener);
        decoder = d;
        return d;
    }

    /**
     * On failure the decoder is released and the error reported (a failed open reports its own).
     */
    private boolean open(AudioFileDecoder d, String path) {
        try {
            if (d.open(path)) {
                return true;
            }
        } catch (Exception e) {
            reportError(QNErrorCode.ERROR_AUDIO_MIXING_IO_EXCEPTION, "Open audio mixing file failed: " + e.getMessage());
        }
        d.release();
        return false;
    }

    /**
     * On the capture thread: mixes the next size bytes of music into the 16-bit microphone buffer
     * in place, then plays the music (or the mix, with ear monitor on) locally.
     */
    private void mixInto(ByteBuffer buffer, int size) {
        if (paused || !running.get()) {
            return;
        }
        // The array starts all zero, so any music the queue cannot supply adds nothing to the
        // microphone.
        byte[] music = new byte[size];
        takeMusic(music);
        ByteBuffer musicBuffer = ByteBuffer.wrap(music).order(ByteOrder.nativeOrder());
        ByteOrder order = buffer.order();
        // Samples are read in native order for the mix, and the caller's byte order is restored
        // afterwards.
        buffer.order(ByteOrder.nativeOrder());
        boolean earMonitor = earMonitorEnabled;
        // Steps one 16-bit sample at a time; an odd trailing byte is left as it is.
        for (int i = 0; i + 1 < size; i += 2) {
            int mixed = (int) (buffer.getShort(i) * microphoneVolume + musicBuffer.getShort(i) * musicVolume);
            // Clamped rather than wrapped: microphone 20000 and music 20000 at volume 1 give
            // 40000, which is stored as 32767.
            short sample = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mixed));
            buffer.putShort(i, sample);
            // With ear monitor on, the local copy is overwritten by the mix, so the player also
            // plays the microphone.
            if (earMonitor) {
                musicBuffer.putShort(i, sample);
            }
        }
        buffer.order(order);
        AudioProcessor p = audioProcessor;
        if (p != null) {
            p.write(music, 0, size);
        }
    }

    /**
     * Fills dst from the queue; what the queue cannot supply stays silent.
     */
    private void takeMusic(byte[] dst) {
        int filled = 0;
        while (filled < dst.length) {
            byte[] chunk = pending;
            if (chunk == null) {
                chunk = musicQueue.poll();
                if (chunk == null) {
                    return;
                }
                pendingOffset = 0;
            }
            // Example: with pending at 1920 bytes, offset 1000 and dst 1920, this copies 920 and
            // clears pending. A polled chunk then supplies the other 1000 and stays pending at
            // offset 1000.
            int n = Math.min(dst.length - filled, chunk.length - pendingOffset);
            System.arraycopy(chunk, pendingOffset, dst, filled, n);
            filled += n;
            pendingOffset += n;
            pending = pendingOffset < chunk.length ? chunk : null;
        }
    }

    private void reportError(int code, String message) {
        RtcLog.e(TAG, message);
        PlayerListener l = listener;
        if (l != null) {
            l.onError(code);
        }
        // Also reported to the engine as an SDK error event.
        QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(code, message));
    }
}
