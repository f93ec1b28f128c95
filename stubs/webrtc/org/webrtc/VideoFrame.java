// Stand-in for the WebRTC fork used by the SDK: a video frame (buffer, rotation, timestamp).
package org.webrtc;

/**
 * Holds a buffer, rotation and timestamp; unlike WebRTC's, its Buffer interface has no
 * cropAndScale.
 */
public class VideoFrame {
    public interface Buffer {
        int getWidth();

        int getHeight();

        void retain();

        /** Drops a reference; at zero the buffer's release callback runs. */
        void release();

        Buffer toI420();
    }

    public interface TextureBuffer extends Buffer {
        enum Type { OES, RGB }

        Type getType();

        int getTextureId();

        android.graphics.Matrix getTransformMatrix();
    }

    private final Buffer buffer;
    private final int rotation;
    private final long timestampNs;

    public VideoFrame(Buffer buffer, int rotation, long timestampNs) {
        this.buffer = buffer;
        this.rotation = rotation;
        this.timestampNs = timestampNs;
    }

    public Buffer getBuffer() {
        return buffer;
    }

    public int getRotation() {
        return rotation;
    }

    public long getTimestampNs() {
        return timestampNs;
    }

    public int getRotatedWidth() {
        return rotation % 180 == 0 ? buffer.getWidth() : buffer.getHeight();
    }

    public int getRotatedHeight() {
        return rotation % 180 == 0 ? buffer.getHeight() : buffer.getWidth();
    }

    public void retain() {
        buffer.retain();
    }

    public void release() {
        buffer.release();
    }
}
