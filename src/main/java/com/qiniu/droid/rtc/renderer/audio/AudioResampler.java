/*
 * Converts PCM byte arrays between sample rates, channel counts and sample sizes through a native
 * transformer handle. resample keeps one handle and two direct buffers and reuses them while the
 * input and target formats stay equal, rebuilding them when either changes. Both methods are
 * synchronized, so one instance runs one conversion at a time. After release, every resample call
 * returns null.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.utils.FeatureSwitchManager;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.nio.ByteBuffer;

public class AudioResampler {
    /**
     * Read once when the class loads; when it is false, resample always returns null.
     */
    private static final boolean available = FeatureSwitchManager.getInstance().isAudioMixAvailable();
    private QNAudioFormat inputFormat;
    private QNAudioFormat targetFormat;
    private RTCAudioTransformer transformer;
    private long nativeHandle = 0;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    private volatile boolean released;

    /**
     * Returns null when released, for null or empty data, for a missing input format or when the
     * module is off. The target format must be non-null, since its fields are read when the handle
     * is built.
     */
    public synchronized byte[] resample(byte[] audioData, QNAudioFormat inputFormat, QNAudioFormat targetFormat) {
        if (released) {
            return null;
        }

        if (null == audioData || audioData.length == 0 || inputFormat == null) {
            return null;
        }

        if (!available) {
            RtcLog.error("RTCExternalAudioUtil", "audio mix module is not available !!!");
            return null;
        }

        if (transformer == null) {
            transformer = new RTCAudioTransformer();
        }

        // The native handle and output buffer are rebuilt only when the input or target format
        // changes. The old handle is destroyed first so it is not leaked.
        if (this.inputFormat == null || !this.inputFormat.equals(inputFormat) || !targetFormat.equals(this.targetFormat)) {
            // The previous handle is destroyed before a new one replaces it.
            if (nativeHandle != 0) {
                transformer.destroy(nativeHandle);
            }
            this.inputFormat = inputFormat;
            this.targetFormat = targetFormat;
            nativeHandle = transformer.init(this.inputFormat.getSampleRate(),
                    this.inputFormat.getChannels(), this.inputFormat.getBitsPerSample(),
                    targetFormat.getSampleRate(), targetFormat.getChannels(), targetFormat.getBitsPerSample());
            // Holds one second of target audio: 2 channels × 48000 Hz × 16 bits / 8 gives 192,000
            // bytes.
            outputBuffer = ByteBuffer.allocateDirect(targetFormat.getChannels() * targetFormat.getSampleRate() * targetFormat.getBitsPerSample() / 8);
            RtcLog.info("RTCExternalAudioUtil", "resampleAudioBuffer allocate frame " + outputBuffer);
        }

        // The input buffer grows only for a longer array; otherwise it is cleared and reused.
        if (inputBuffer == null || inputBuffer.capacity() < audioData.length) {
            inputBuffer = ByteBuffer.allocateDirect(audioData.length);
        } else {
            inputBuffer.clear();
        }
        inputBuffer.put(audioData);
        // Flip sets position 0 and limit to the data length for the native read.
        inputBuffer.flip();
        int byteCount = transformer.resample(nativeHandle, inputBuffer, inputBuffer.position(), audioData.length,
                outputBuffer, outputBuffer.position());
        // The result is read from the start whatever position the native side left; clear then
        // readies the buffer for the next call.
        outputBuffer.rewind();
        byte[] result = new byte[byteCount];
        outputBuffer.get(result, 0, byteCount);
        outputBuffer.clear();

        return result;
    }

    public synchronized void release() {
        // Set first, so any later call returns null even though the handle is gone.
        released = true;
        if (transformer != null) {
            if (nativeHandle != 0) {
                transformer.destroy(nativeHandle);
                nativeHandle = 0;
            }
            inputFormat = null;
            transformer = null;
        }

        if (inputBuffer != null) {
            inputBuffer.clear();
            inputBuffer = null;
        }
        if (outputBuffer != null) {
            outputBuffer.clear();
            outputBuffer = null;
        }
    }
}
