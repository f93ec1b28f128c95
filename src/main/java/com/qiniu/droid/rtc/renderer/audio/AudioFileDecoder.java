/*
 * Decodes the first audio track of a local file or URL into raw PCM buffers, with a MediaExtractor
 * feeding a MediaCodec decoder. open must run first: it selects the track, starts the codec and
 * works out the duration that the other methods read. A caller then alternates decodeNextBuffer
 * and releaseBuffer, because each returned buffer still belongs to the codec until releaseBuffer
 * hands its index back. Progress and errors go to the optional listener, and errors are also
 * reported as native SDK events. requestStop ends a running decode loop from another thread, and
 * release frees the extractor and codec.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.player.PlayerListener;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioFileDecoder {
    private MediaExtractor extractor;
    private MediaCodec codec;
    private MediaFormat format;
    private PlayerListener listener;
    /**
     * Zero means unknown; open takes it from the track format, or from file metadata for paths
     * that do not start with "http".
     */
    private long durationUs = 0;
    /**
     * Media time of the last progress report, used to limit onPlaying calls; zero makes the next
     * queued sample report.
     */
    private long lastSampleTime = 0L;
    /**
     * Volatile because requestStop is not synchronized and writes it while decodeNextBuffer may be
     * looping under the lock.
     */
    private volatile boolean stopRequested;
    /**
     * Index and buffer of the last output handed out by decodeNextBuffer, which releaseBuffer
     * gives back to the codec.
     */
    private int outputBufferIndex;
    private ByteBuffer outputBuffer;
    // Set once the end of input is queued, and once the codec hands out its last buffer.
    private boolean inputEnded;
    private boolean outputEnded;

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Returns false when no audio track exists or the decoder cannot be set up; setDataSource
     * failures propagate as IOException. Set the listener first, or these errors reach only the
     * log and the event report.
     */
    public boolean open(String filePathName) throws IOException {
        extractor = new MediaExtractor();
        extractor.setDataSource(filePathName);
        int trackCount = extractor.getTrackCount();
        RtcLog.info("RTCAudioDecoder", "track count : " + trackCount);
        for (int i = 0; i < trackCount; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            RtcLog.info("RTCAudioDecoder", "track : " + i + " type : " + mime);
            // Only the first track whose MIME type starts with "audio" is selected, so the
            // extractor yields samples of that track alone.
            if (mime.startsWith("audio")) {
                RtcLog.info("RTCAudioDecoder", "selected track : " + i);
                extractor.selectTrack(i);
                this.format = format;
                break;
            }
        }
        if (format == null) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND);
            }
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND, "MediaExtractor can not find valid audio track"));
            RtcLog.error("RTCAudioDecoder", "cannot find audio track in " + filePathName);
            return false;
        }

        // Missing keys leave these at null or -1, which are only logged here.
        String mime = null;
        int sampleRate = -1;
        int channelCount = -1;
        if (format.containsKey(MediaFormat.KEY_MIME)) {
            mime = format.getString(MediaFormat.KEY_MIME);
        }
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
        if (format.containsKey(MediaFormat.KEY_DURATION)) {
            durationUs = format.getLong(MediaFormat.KEY_DURATION);
        }
        RtcLog.info("RTCAudioDecoder", "mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channelCount + " durationUs: " + durationUs);
        try {
            // Any exception from creating, configuring or starting the decoder is caught below and
            // turned into a decoder error with a false result.
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (Exception e) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_DECODER_EXCEPTION);
            }
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_DECODER_EXCEPTION,
                    "Create audio mixing decoder failed"));
            e.printStackTrace();
            return false;
        }

        try {
            // Fallback for tracks without a duration: the retriever gives milliseconds as text, so
            // "180000" becomes 180,000,000 µs. If parsing throws, the exception is swallowed and
            // the duration stays zero.
            if (durationUs == 0 && !filePathName.startsWith("http") && !filePathName.startsWith("https")) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(filePathName);
                    durationUs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) * 1000L;
                } finally {
                    retriever.release();
                }
                RtcLog.info("RTCAudioDecoder", "get file durationUs: " + durationUs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // HE-AAC doubles the signalled sample rate; HE-AAC v2 also doubles the channel count
        if (format.containsKey(MediaFormat.KEY_AAC_PROFILE)) {
            // The format is changed after configure, so these values reach only callers of
            // getFormat, not the decoder; for example a signalled 22050 Hz becomes 44100 Hz.
            int aacProfile = format.getInteger(MediaFormat.KEY_AAC_PROFILE);
            RtcLog.info("RTCAudioDecoder", "AAC profile " + aacProfile);
            if (aacProfile == MediaCodecInfo.CodecProfileLevel.AACObjectHE) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
            }
            if (aacProfile == MediaCodecInfo.CodecProfileLevel.AACObjectHE_PS) {
                format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate * 2);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount * 2);
            }
        }
        return true;
    }

    /**
     * timeUs is in microseconds. The extractor lands on the nearest sync sample at or before it, so
     * playback may resume slightly earlier than requested.
     */
    public void seek(long timeUs) {
        // Before open or after release there is no extractor, so the call is reported as a failed
        // seek.
        if (extractor == null) {
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_AUDIO_MIXING_SEEK_FAILED);
            }
            QNRTCNative.reportEvent(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_AUDIO_MIXING_SEEK_FAILED,
                    "Audio mixing seek failed"));
            return;
        }
        // The codec is not flushed here, so samples it already holds still come out of later
        // decodeNextBuffer calls.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
    }

    public long getDurationUs() {
        return durationUs;
    }

    public long getPosition() {
        // Time in microseconds of the sample the extractor reads next; 0 when there is no
        // extractor.
        if (null != extractor) {
            return extractor.getSampleTime();
        } else {
            return 0;
        }
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Largest capacity among the codec's output buffers, so a copy of any decoded buffer fits in
     * this many bytes; 0 before open or after release. Position and limit are only logged.
     */
    public int getMaxOutputBufferSize() {
        int maxBufferSize = 0;
        if (codec != null) {
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            for (int i = 0; i < outputBuffers.length; i++) {
                int position = outputBuffers[i].position();
                int limit = outputBuffers[i].limit();
                int cap = outputBuffers[i].capacity();
                RtcLog.debug("RTCAudioDecoder", "output buffer " + i + " position:" + position + " limit:" + limit + " capacity:" + cap);
                maxBufferSize = maxBufferSize > cap ? maxBufferSize : cap;
            }
        }
        RtcLog.info("RTCAudioDecoder", "max output buffer size " + maxBufferSize);
        return maxBufferSize;
    }

    /**
     * Each pass feeds at most one input sample and then polls once for output. Each dequeue waits
     * up to 10 ms, so the loop spins until a decoded buffer appears, the decoder has handed out
     * all it holds after the end of input, or a stop is requested.
     */
    public synchronized ByteBuffer decodeNextBuffer() {
        if (codec == null) {
            return null;
        }
        if (outputEnded) {
            // The last buffer went out on the previous call; a flush readies the codec for a seek.
            codec.flush();
            // The flags are reset so the next call starts queuing input again; this call returns
            // null, which marks the end of the stream for the caller.
            inputEnded = outputEnded = false;
            return null;
        }

        // 10 ms, given in microseconds as MediaCodec expects.
        long timeoutUs = 10000L;
        long sampleTime = 0L;
        while (true) {
            if (stopRequested) {
                RtcLog.info("RTCAudioDecoder", "Stop requested");
                return null;
            }
            // Once end of input is queued no input buffer is requested, and -1 sends the pass
            // straight to output polling.
            int inputBufIndex = inputEnded ? -1 : codec.dequeueInputBuffer(timeoutUs);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuffer = codec.getInputBuffers()[inputBufIndex];
                int sampleSize = extractor.readSampleData(inputBuffer, 0);
                // At the end of input, the position is reported as equal to the duration, and the
                // end of stream is queued so the decoder hands out the buffers it still holds.
                if (sampleSize < 0) {
                    // The continue restarts the loop without polling output on this pass; the next
                    // pass skips input and only polls.
                    RtcLog.info("RTCAudioDecoder", "no more samples are available, last " + lastSampleTime + " dura " + durationUs);
                    if (listener != null) {
                        listener.onPlaying(durationUs, durationUs);
                    }
                    codec.queueInputBuffer(inputBufIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputEnded = true;
                    continue;
                } else {
                    sampleTime = extractor.getSampleTime();
                }
                // Reports on the first sample or when media time moves more than one second either
                // way. With a last report at 2,000,000 µs, 2,900,000 is skipped and 3,100,000 is
                // reported.
                if (listener != null && (Math.abs(sampleTime - lastSampleTime) > 1000000L || lastSampleTime == 0)) {
                    listener.onPlaying(sampleTime, durationUs);
                    lastSampleTime = sampleTime;
                }
                // The extractor's timestamp goes with the sample so output times follow the
                // source, and advance moves to the next sample only after queuing.
                codec.queueInputBuffer(inputBufIndex, 0, sampleSize, sampleTime, 0);
                extractor.advance();
            } else {
                // The pass still polls for output, so decoded data drains even while input is
                // blocked.
                RtcLog.info("RTCAudioDecoder", "wait for available input buffer timeout!!!");
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int res = codec.dequeueOutputBuffer(info, timeoutUs);
            switch (res) {
                // Status codes do not return; the loop polls again, and the output array is
                // fetched afresh below, so a changed array is picked up.
                case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                    RtcLog.info("RTCAudioDecoder", "output buffers changed");
                    break;
                case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                    RtcLog.info("RTCAudioDecoder", "output format changed");
                    break;
                case MediaCodec.INFO_TRY_AGAIN_LATER:
                    RtcLog.info("RTCAudioDecoder", "info try again later");
                    break;
                default:
                    outputBuffer = codec.getOutputBuffers()[res];
                    // Position and limit bound the valid PCM bytes, e.g. offset 0 and size 4096
                    // give 4096 readable bytes.
                    outputBuffer.position(info.offset);
                    outputBuffer.limit(info.offset + info.size);
                    outputBufferIndex = res;
                    // The last buffer is still returned; the flag makes the next call flush and
                    // return null.
                    outputEnded = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    return outputBuffer;
            }
        }
    }

    /**
     * Call after each non-null result of decodeNextBuffer; false returns the buffer without
     * rendering it, and clear resets its position and limit.
     */
    public synchronized void releaseBuffer() {
        if (null != outputBuffer) {
            outputBuffer.clear();
        }
        if (codec != null) {
            codec.releaseOutputBuffer(outputBufferIndex, false);
        }
    }

    /**
     * Nothing in the class sets the flag back, so once stopped every later decodeNextBuffer call
     * returns null at once.
     */
    public void requestStop() {
        stopRequested = true;
    }

    /**
     * decodeNextBuffer holds the same lock while it loops, so call requestStop first if a decode
     * may be running on another thread. The nulled fields make later calls return early.
     */
    public synchronized void release() {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        format = null;
    }
}
