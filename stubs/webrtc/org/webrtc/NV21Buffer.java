// Stand-in for the WebRTC fork used by the SDK: a reference-counted NV21 frame buffer.
package org.webrtc;

import java.util.concurrent.atomic.AtomicInteger;

public class NV21Buffer implements VideoFrame.Buffer {
    private final byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;
    private final AtomicInteger refCount = new AtomicInteger(1);

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() {
        return data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void retain() {
        refCount.incrementAndGet();
    }

    @Override
    public void release() {
        if (refCount.decrementAndGet() == 0 && releaseCallback != null) {
            releaseCallback.run();
        }
    }

    /** NV21 and I420 have the same size, so the new buffer shares the data. */
    @Override
    public VideoFrame.Buffer toI420() {
        // WebRTC converts into a separate I420 buffer, while this stub returns an NV21Buffer that
        // shares the array and keeps NV21 order.
        return new NV21Buffer(data, width, height, null);
    }
}
