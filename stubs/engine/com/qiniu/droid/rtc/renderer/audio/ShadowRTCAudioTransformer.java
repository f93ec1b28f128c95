// Stand-in for the SDK's native engine: the PCM transformer behind RTCAudioTransformer. Converts
// little-endian 8/16-bit PCM between channel counts and sample rates (linear interpolation).
package com.qiniu.droid.rtc.renderer.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

@Implements(RTCAudioTransformer.class)
public class ShadowRTCAudioTransformer {
    private static final AtomicLong nextHandle = new AtomicLong();
    /** The live converters: handle to {inRate, inChannels, inBits, outRate, outChannels, outBits}. */
    public static final Map<Long, int[]> converters = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeInit(int inRate, int inCh, int inBits, int outRate, int outCh, int outBits) {
        long handle = nextHandle.incrementAndGet();
        converters.put(handle, new int[]{inRate, inCh, inBits, outRate, outCh, outBits});
        return handle;
    }

    /** Writes whole output frames, as many as fit in dst, and returns the bytes written. */
    @Implementation
    protected static int nativeResample(long handle, ByteBuffer src, int srcOffset, int srcLength, ByteBuffer dst, int dstOffset) {
        int[] f = converters.get(handle);
        if (f == null) {
            throw new IllegalArgumentException("no converter " + handle);
        }
        int inCh = f[1], inBytes = f[2] / 8, outCh = f[4], outBytes = f[5] / 8;
        int inFrames = srcLength / (inCh * inBytes);
        int outFrames = (int) Math.min((long) inFrames * f[3] / f[0], (dst.capacity() - dstOffset) / (outCh * outBytes));
        ByteBuffer in = src.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        ByteBuffer out = dst.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int o = dstOffset;
        for (int j = 0; j < outFrames; j++) {
            double pos = (double) j * f[0] / f[3];
            int i0 = (int) pos;
            int i1 = Math.min(i0 + 1, inFrames - 1);
            for (int c = 0; c < outCh; c++) {
                // A mono output is the mean of the input channels; otherwise channels repeat.
                int first = outCh == 1 ? 0 : c % inCh, n = outCh == 1 ? inCh : 1;
                double v0 = 0, v1 = 0;
                for (int k = first; k < first + n; k++) {
                    v0 += sample(in, srcOffset + (i0 * inCh + k) * inBytes, inBytes);
                    v1 += sample(in, srcOffset + (i1 * inCh + k) * inBytes, inBytes);
                }
                int v = (int) Math.round((v0 + (v1 - v0) * (pos - i0)) / n);
                if (outBytes == 1) {
                    out.put(o, (byte) ((v >> 8) + 128));
                } else {
                    out.putShort(o, (short) v);
                }
                o += outBytes;
            }
        }
        return o - dstOffset;
    }

    @Implementation
    protected static void nativeDestroy(long handle) {
        converters.remove(handle);
    }

    /** A sample as a 16-bit value; 8-bit PCM is unsigned. */
    private static int sample(ByteBuffer in, int offset, int bytes) {
        return bytes == 1 ? ((in.get(offset) & 0xFF) - 128) << 8 : in.getShort(offset);
    }
}
