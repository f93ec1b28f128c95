/*
 * Holds the encoder and decoder choice that native code passes to PeerConnectionFactoryUtils, with
 * enum lookups that map native indices to Java constants.
 */
package com.qiniu.droid.rtc.utils;

import org.webrtc.CalledByNative;

public class RTCSdkConfig {
    public enum VideoEncoderType {
        Invalid, HardwareH264, SoftwareH264, SoftwareH264WithFallback;

        @CalledByNative("VideoEncoderType")
        static VideoEncoderType fromNativeIndex(int nativeIndex) {
            // Native indices are shifted by one, so -1 maps to Invalid and 2 maps to
            // SoftwareH264WithFallback. An index outside -1..2 throws
            // ArrayIndexOutOfBoundsException.
            return VideoEncoderType.values()[nativeIndex + 1];
        }
    }

    public enum VideoDecoderType {
        Invalid, HardwareH264, SoftwareH264;

        @CalledByNative("VideoDecoderType")
        static VideoDecoderType fromNativeIndex(int nativeIndex) {
            // Uses the same shift as the encoder: -1 maps to Invalid, 0 to HardwareH264 and 1 to
            // SoftwareH264.
            return VideoDecoderType.values()[nativeIndex + 1];
        }
    }

    VideoEncoderType encoderType;
    VideoDecoderType decoderType;

    @CalledByNative
    RTCSdkConfig(VideoEncoderType vEncoderType, VideoDecoderType vDecoderType) {
        encoderType = vEncoderType;
        decoderType = vDecoderType;
    }
}
