// Stand-in for the WebRTC fork used by the SDK: turns a texture buffer into a YUV buffer of its size (no pixel read-back).
package org.webrtc;

/**
 * Gives a zeroed NV21Buffer, where WebRTC's returns an I420Buffer.
 */
public class YuvConverter {
    public NV21Buffer convert(VideoFrame.TextureBuffer buffer) {
        int width = buffer.getWidth();
        int height = buffer.getHeight();
        return new NV21Buffer(new byte[width * height * 3 / 2], width, height, null);
    }

    public void release() {
    }
}
