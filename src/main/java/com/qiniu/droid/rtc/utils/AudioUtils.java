/*
 * Computes a rough loudness figure for 16-bit little-endian PCM bytes and scales samples in place
 * by a gain factor, clamping to the 16-bit range.
 */
package com.qiniu.droid.rtc.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AudioUtils {
    public static double measureLevel(byte[] buffer) {
        double sum = 0;
        // Steps two bytes per sample, so the buffer is expected to hold whole samples (an even
        // length).
        for (int i = 0; i < buffer.length; i+= 2) {
            // read low byte
            int low = buffer[i] & 0xFF;
            // read the high byte
            int high = (buffer[i + 1] & 0xFF) << 8;
            int sample = low | high;
            // Samples at or above 0x8000 are negative in 16-bit form, and mapping them down from
            // 0xFFFF turns them into a positive magnitude before summing.
            if (sample >= 0x8000) {
                sample = 0xFFFF - sample;
            }
            sum += Math.abs(sample);
        }

        // scale the summed amplitude by the buffer length
        double level = 1 + sum / buffer.length / 2.0;
        // decibel calculation
        level = 10.0D * Math.log10(level);
        return level;
    }

    public static void applyGain(ByteBuffer buffer, int sizeInBytes, double gain) {
        final ByteOrder order = buffer.order();
        // Samples are read in native byte order. The caller's order is saved first and restored
        // afterward so the buffer's order setting is left unchanged.
        buffer.order(ByteOrder.nativeOrder());
        for (int i = 0; i < sizeInBytes; i += 2) {
            int value = buffer.getShort(i);
            // The compound assignment truncates the product back to int. For example, 20000 with
            // gain 2.0 becomes 40000, which is then clamped to 32767.
            value *= gain;
            if (value < Short.MIN_VALUE) {
                value = Short.MIN_VALUE;
            } else if (value > Short.MAX_VALUE) {
                value = Short.MAX_VALUE;
            }
            buffer.putShort(i, (short)value);
        }
        buffer.order(order);
    }
}
