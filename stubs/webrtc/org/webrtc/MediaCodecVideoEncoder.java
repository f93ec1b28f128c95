// Stand-in for the WebRTC fork used by the SDK: the encoder's static quality-mode flag.
package org.webrtc;

public class MediaCodecVideoEncoder {
    private static volatile boolean encodeQualityMode;

    public static void setEncodeQualityMode() {
        encodeQualityMode = true;
    }

    public static boolean isEncodeQualityMode() {
        return encodeQualityMode;
    }
}
