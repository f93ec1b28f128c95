// Stand-in for the WebRTC fork used by the SDK: the audio device. Records from AudioRecord or
// takes external frames, hands them to the source callbacks, and passes play-out to the play-data callback.
package org.webrtc.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.nio.ByteBuffer;

/**
 * Recorded audio comes either from a RecordThread that paces 10 ms AudioRecord reads or from
 * inputExternalAudioFrame, and both reach deliverRecorded, which hands the buffer to the
 * microphone callback and then the source callback. Unlike WebRTC's module, nothing is played: no
 * AudioTrack is opened, so the track listeners and error callbacks never fire, and playOut only
 * forwards to the play-data callback. The class also does not implement AudioDeviceModule, which
 * WebRTC's does.
 */
public class JavaAudioDeviceModule {
    public interface AudioDataCallback {
        void onAudioDataAvailable(ByteBuffer buffer, int size, int bitsPerSample, int sampleRate,
                                  int channels, long timestampNs);
    }

    public interface AudioSourceCallback {
        void onAudioSourceAvailable(ByteBuffer buffer, int bytesRead, long captureTimeNs);
    }

    public interface AudioRecordEventListener {
        void onWebRtcAudioRecordInitDone();

        void onWebRtcAudioRecordReleased();
    }

    public interface AudioRecordErrorCallback {
        void onWebRtcAudioRecordInitError(String errorMessage);

        void onWebRtcAudioRecordStartError(AudioRecordStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioRecordError(String errorMessage);
    }

    public interface AudioTrackEventListener {
        void onWebRtcAudioTrackInitDone();

        void onWebRtcAudioTrackReleased();
    }

    public interface AudioTrackErrorCallback {
        void onWebRtcAudioTrackInitError(String errorMessage);

        void onWebRtcAudioTrackStartError(AudioTrackStartErrorCode errorCode, String errorMessage);

        void onWebRtcAudioTrackError(String errorMessage);
    }

    public enum AudioRecordStartErrorCode { AUDIO_RECORD_START_EXCEPTION, AUDIO_RECORD_START_STATE_MISMATCH }

    public enum AudioTrackStartErrorCode { AUDIO_TRACK_START_EXCEPTION, AUDIO_TRACK_START_STATE_MISMATCH }

    public static Builder builder(Context context) {
        return new Builder(context);
    }

    public static class Builder {
        final Context context;
        boolean useCommunicationMode;
        int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        AudioRecordEventListener recordEventListener;
        AudioRecordErrorCallback recordErrorCallback;
        AudioTrackEventListener trackEventListener;
        AudioTrackErrorCallback trackErrorCallback;
        /**
         * This flag and the next are stored but never read, so no hardware echo canceler or noise
         * suppressor is attached; WebRTC's builder defaults each to whether the device supports
         * it.
         */
        boolean useHardwareAcousticEchoCanceler;
        boolean useHardwareNoiseSuppressor;
        /**
         * Both rates are fixed at 48000 here; WebRTC's builder defaults them to the sample rate
         * reported for the device.
         */
        int inputSampleRate = 48000;
        int outputSampleRate = 48000;

        Builder(Context context) {
            this.context = context;
        }

        public Builder setUseCommunicationMode(boolean use) {
            useCommunicationMode = use;
            return this;
        }

        public Builder setAudioSource(int source) {
            audioSource = source;
            return this;
        }

        public Builder setAudioRecordEventListener(AudioRecordEventListener listener) {
            recordEventListener = listener;
            return this;
        }

        public Builder setAudioRecordErrorCallback(AudioRecordErrorCallback callback) {
            recordErrorCallback = callback;
            return this;
        }

        public Builder setAudioTrackEventListener(AudioTrackEventListener listener) {
            trackEventListener = listener;
            return this;
        }

        public Builder setAudioTrackErrorCallback(AudioTrackErrorCallback callback) {
            trackErrorCallback = callback;
            return this;
        }

        public Builder setUseHardwareAcousticEchoCanceler(boolean use) {
            useHardwareAcousticEchoCanceler = use;
            return this;
        }

        public Builder setUseHardwareNoiseSuppressor(boolean use) {
            useHardwareNoiseSuppressor = use;
            return this;
        }

        public Builder setInputSampleRate(int rate) {
            inputSampleRate = rate;
            return this;
        }

        public Builder setOutputSampleRate(int rate) {
            outputSampleRate = rate;
            return this;
        }

        public JavaAudioDeviceModule createAudioDeviceModule() {
            return new JavaAudioDeviceModule(this);
        }
    }

    private static final int BYTES_PER_SAMPLE = 2;

    private final Builder settings;
    private volatile int inputSampleRate;
    private volatile int inputChannels = 1;
    private volatile boolean useCommunicationMode;
    private volatile boolean externalRecord;
    private volatile boolean speakerMute;
    private volatile boolean released;
    private volatile AudioSourceCallback micCallback;
    private volatile AudioSourceCallback sourceCallback;
    private volatile AudioDataCallback playDataCallback;
    private RecordThread recordThread;

    JavaAudioDeviceModule(Builder builder) {
        settings = builder;
        inputSampleRate = builder.inputSampleRate;
        useCommunicationMode = builder.useCommunicationMode;
    }

    public void enableExternalAudioRecord(boolean enable) {
        externalRecord = enable;
        updateRecording();
    }

    /** The microphone is recorded while this callback is set and external recording is off. */
    public void setMicrophoneAudioSourceCallback(AudioSourceCallback callback) {
        micCallback = callback;
        updateRecording();
    }

    public void setAudioSourceCallback(AudioSourceCallback callback) {
        sourceCallback = callback;
    }

    public void setPlayDataCallback(AudioDataCallback callback) {
        playDataCallback = callback;
    }

    public void setUseCommunicationMode(boolean use) {
        useCommunicationMode = use;
    }

    /** A running recording restarts with the new parameters. */
    public synchronized void setInputAudioParams(int sampleRate, int channels) {
        inputSampleRate = sampleRate;
        inputChannels = channels;
        if (recordThread != null) {
            stopRecordThread();
            updateRecording();
        }
    }

    /**
     * The flag is only stored, and playOut still forwards audio unchanged, whereas WebRTC's mutes
     * the AudioTrack output.
     */
    public void setSpeakerMute(boolean mute) {
        speakerMute = mute;
    }

    public boolean isSpeakerMute() {
        return speakerMute;
    }

    public boolean isUseInputStereo() {
        return inputChannels == 2;
    }

    public int getInputSamplerate() {
        return inputSampleRate;
    }

    /** Bytes per sample. */
    public int getAudioFormat() {
        return BYTES_PER_SAMPLE;
    }

    /** With external recording on, each frame is the recorded audio. */
    public void inputExternalAudioFrame(byte[] data) {
        if (externalRecord) {
            ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
            buffer.put(data);
            deliverRecorded(buffer, data.length);
        }
    }

    /** Audio the engine plays out goes to the play-data callback. */
    public void playOut(ByteBuffer data, int size, int bitsPerSample, int sampleRate, int channels) {
        AudioDataCallback callback = playDataCallback;
        if (callback != null) {
            callback.onAudioDataAvailable(data, size, bitsPerSample, sampleRate, channels, System.nanoTime());
        }
    }

    public synchronized void release() {
        released = true;
        updateRecording();
        micCallback = null;
        sourceCallback = null;
        playDataCallback = null;
    }

    /** Microphone callback first, then the source callback, on the same buffer. */
    private void deliverRecorded(ByteBuffer buffer, int bytes) {
        long captureTimeNs = System.nanoTime();
        AudioSourceCallback mic = micCallback;
        AudioSourceCallback source = sourceCallback;
        if (mic != null) {
            buffer.rewind();
            mic.onAudioSourceAvailable(buffer, bytes, captureTimeNs);
        }
        if (source != null) {
            buffer.rewind();
            source.onAudioSourceAvailable(buffer, bytes, captureTimeNs);
        }
    }

    private synchronized void updateRecording() {
        boolean record = !externalRecord && micCallback != null && !released;
        if (record && recordThread == null) {
            recordThread = new RecordThread(inputSampleRate, inputChannels);
            recordThread.start();
        } else if (!record && recordThread != null) {
            stopRecordThread();
        }
    }

    private void stopRecordThread() {
        RecordThread thread = recordThread;
        recordThread = null;
        thread.running = false;
        if (thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private class RecordThread extends Thread {
        private final int sampleRate;
        private final int channels;
        volatile boolean running = true;

        RecordThread(int sampleRate, int channels) {
            super("AudioRecordThread");
            setDaemon(true);
            this.sampleRate = sampleRate;
            this.channels = channels;
        }

        @Override
        public void run() {
            int channelConfig = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int bytesPer10Ms = sampleRate / 100 * channels * BYTES_PER_SAMPLE;
            AudioRecord record;
            try {
                int minSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
                // The buffer is the larger of the minimum and two 10 ms chunks; WebRTC's takes the
                // larger of twice the minimum and one chunk.
                record = new AudioRecord(settings.audioSource, sampleRate, channelConfig,
                        AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 2 * bytesPer10Ms));
            } catch (RuntimeException e) {
                initError(e.toString());
                return;
            }
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                record.release();
                initError("AudioRecord not initialized");
                return;
            }
            try {
                record.startRecording();
            } catch (IllegalStateException e) {
                startError(record, AudioRecordStartErrorCode.AUDIO_RECORD_START_EXCEPTION, e.toString());
                return;
            }
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                startError(record, AudioRecordStartErrorCode.AUDIO_RECORD_START_STATE_MISMATCH,
                        "AudioRecord.startRecording failed, state " + record.getRecordingState());
                return;
            }
            if (settings.recordEventListener != null) {
                settings.recordEventListener.onWebRtcAudioRecordInitDone();
            }
            ByteBuffer buffer = ByteBuffer.allocateDirect(bytesPer10Ms);
            long nextNs = System.nanoTime();
            while (running) {
                buffer.clear();
                int read = record.read(buffer, bytesPer10Ms);
                // Any negative read ends recording here and short reads are still delivered;
                // WebRTC's stops only on ERROR_INVALID_OPERATION and delivers only full 10 ms
                // reads.
                if (read < 0) {
                    if (settings.recordErrorCallback != null) {
                        settings.recordErrorCallback.onWebRtcAudioRecordError("AudioRecord.read failed: " + read);
                    }
                    break;
                }
                deliverRecorded(buffer, read);
                // A real read blocks for 10 ms; this keeps that pace when it returns at once.
                nextNs += 10_000_000L;
                long waitMs = (nextNs - System.nanoTime()) / 1_000_000L;
                if (waitMs > 0) {
                    try {
                        Thread.sleep(waitMs);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            record.stop();
            record.release();
            if (settings.recordEventListener != null) {
                settings.recordEventListener.onWebRtcAudioRecordReleased();
            }
        }

        private void initError(String message) {
            if (settings.recordErrorCallback != null) {
                settings.recordErrorCallback.onWebRtcAudioRecordInitError(message);
            }
        }

        private void startError(AudioRecord record, AudioRecordStartErrorCode code, String message) {
            record.release();
            if (settings.recordErrorCallback != null) {
                settings.recordErrorCallback.onWebRtcAudioRecordStartError(code, message);
            }
        }
    }
}
