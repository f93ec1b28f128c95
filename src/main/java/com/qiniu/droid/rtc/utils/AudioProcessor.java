/*
 * Wraps one AudioTrack behind the object's lock. init builds the track for a PCM format, start
 * begins playback and write feeds it bytes. setVolume scales the output, and release stops and
 * frees the track. Every method checks for a null track, so calls made before a successful init or
 * after release do nothing.
 */
package com.qiniu.droid.rtc.utils;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays PCM through a streaming AudioTrack. Writes never block: they queue into the track's
 * buffer, and what does not fit is dropped, so a real-time caller is never held up.
 */
public class AudioProcessor {
    private static final String TAG = "AudioProcessor";
    /**
     * Null until init succeeds, and null again after a failed init or after release.
     */
    private AudioTrack audioTrack;

    /**
     * channelConfig and audioFormat are AudioFormat values (CHANNEL_OUT_MONO / CHANNEL_OUT_STEREO,
     * ENCODING_PCM_16BIT). Returns false when no track can be created for them.
     */
    public synchronized boolean init(int sampleRate, int channelConfig, int audioFormat) {
        int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        // getMinBufferSize returns a negative error code for a rate, channel mask or encoding the
        // device cannot play.
        if (minBufferSize <= 0) {
            RtcLog.e(TAG, "invalid playback params " + sampleRate + " " + channelConfig + " " + audioFormat);
            return false;
        }
        audioTrack = new AudioTrack(
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
                new AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(channelConfig)
                        .setEncoding(audioFormat).build(),
                minBufferSize * 2, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        // The constructor can leave the track uninitialized instead of throwing, so its state is
        // checked and the half-built track is released.
        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            RtcLog.e(TAG, "AudioTrack init failed");
            audioTrack.release();
            audioTrack = null;
            return false;
        }
        return true;
    }

    public synchronized void start() {
        if (audioTrack != null) {
            audioTrack.play();
        }
    }

    public synchronized void write(byte[] data, int offset, int size) {
        if (audioTrack != null) {
            // The number of bytes the track accepts is ignored.
            audioTrack.write(data, offset, size, AudioTrack.WRITE_NON_BLOCKING);
        }
    }

    /**
     * 0 is silent, 1 is full scale.
     */
    public synchronized void setVolume(float volume) {
        if (audioTrack != null) {
            audioTrack.setVolume(volume);
        }
    }

    public synchronized void release() {
        if (audioTrack != null) {
            // Only a playing track is stopped; the track is released either way.
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
            audioTrack.release();
            audioTrack = null;
        }
    }
}
