/*
 * Wraps the native PCM format converter in instance methods over static natives. The converter
 * lives in native memory and is known only by the long handle that init returns. The caller keeps
 * that handle and passes it to every later call.
 */
package com.qiniu.droid.rtc.renderer.audio;

import java.nio.ByteBuffer;

/**
 * JNI bridge to the engine's PCM converter (sample rate, channels, bits per sample).
 */
public class RTCAudioTransformer {

    /**
     * Returns a native handle, to be passed to resample and finally to destroy.
     */
    public long init(int inSampleRate, int inChannels, int inBitsPerSample,
                     int outSampleRate, int outChannels, int outBitsPerSample) {
        return nativeInit(inSampleRate, inChannels, inBitsPerSample, outSampleRate, outChannels, outBitsPerSample);
    }

    /**
     * src and dst are direct buffers. Returns the number of bytes written to dst at dstOffset.
     */
    public int resample(long handle, ByteBuffer src, int srcOffset, int srcLength, ByteBuffer dst, int dstOffset) {
        // Offsets and length are in bytes; the buffers' own positions are not used or changed
        // here.
        return nativeResample(handle, src, srcOffset, srcLength, dst, dstOffset);
    }

    public void destroy(long handle) {
        // This is the last call for a handle; the handle must not be passed to resample
        // afterwards.
        nativeDestroy(handle);
    }

    private static native long nativeInit(int inSampleRate, int inChannels, int inBitsPerSample,
                                          int outSampleRate, int outChannels, int outBitsPerSample);

    private static native int nativeResample(long handle, ByteBuffer src, int srcOffset, int srcLength,
                                             ByteBuffer dst, int dstOffset);

    private static native void nativeDestroy(long handle);
}
