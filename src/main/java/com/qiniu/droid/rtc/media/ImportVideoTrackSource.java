/*
 * Feeds video frames supplied by the application into the RTC pipeline through an external
 * capturer. createCapturer lazily builds the capturer that pushVideoFrame later hands frames to,
 * and dispose tears it down. Frames pushed before the capturer exists or after disposal are logged
 * and dropped. Each accepted frame is wrapped as NV21 bytes or converted from a GL texture to
 * I420. It is then stamped with either its own timestamp or the device's elapsed-realtime clock,
 * and delivered.
 */
package com.qiniu.droid.rtc.media;

import android.os.SystemClock;

import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.QNVideoFrameListener;
import com.qiniu.droid.rtc.capture.external.ExternalVideoCapturer;
import com.qiniu.droid.rtc.model.QNTexture;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.concurrent.TimeUnit;

import org.webrtc.NV21Buffer;
import org.webrtc.RendererCommon;
import org.webrtc.TextureBufferImpl;
import org.webrtc.ThreadUtils;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.YuvConverter;

public class ImportVideoTrackSource extends RTCVideoTrackSource {
    /**
     * Created on the first createCapturer call and cleared by dispose; pushVideoFrame rejects
     * frames while it is null.
     */
    private ExternalVideoCapturer capturer;
    /**
     * Sticky: once any frame arrives with a timestamp of zero or less, every later frame is
     * stamped from the clock too, even if it carries a valid timestamp.
     */
    private boolean useWallClock;
    /**
     * Limits the input log to the first accepted frame's size, timestamp and texture type.
     */
    private boolean inputLogged;

    @Override
    VideoCapturer createCapturer() {
        // Repeated calls return the same capturer instead of replacing it.
        if (capturer == null) {
            capturer = new ExternalVideoCapturer();
        }
        return capturer;
    }

    @Override
    public void dispose() {
        super.dispose();
        if (capturer != null) {
            capturer.dispose();
            // Cleared after super.dispose so that later pushVideoFrame calls hit the null check
            // instead of delivering to a disposed capturer.
            capturer = null;
        }
    }

    @Override
    public void setVideoFrameListener(QNVideoFrameListener listener) {
        // do nothing
    }

    public void pushVideoFrame(QNVideoFrame frame) {
        if (capturer == null) {
            RtcLog.error("VideoTrackImport", "inputVideoFrame error :externalVideoCapturer can't be null!");
            return;
        }

        if (frame == null || (frame.buffer == null && frame.texture == null)) {
            RtcLog.error("VideoTrackImport", "inputVideoFrame error : frame data can't be null!");
            return;
        }

        if (frame.timestampNs <= 0) {
            useWallClock = true;
        }

        if (!inputLogged) {
            RtcLog.info("VideoTrackImport", "input "
                    + frame.width + "x" + frame.height
                    + " ts " + frame.timestampNs
                    + "; texture " + (frame.texture == null ? "null" : frame.texture.type));
            inputLogged = true;
        }

        VideoFrame.Buffer buffer;
        if (frame.buffer != null) {
            // Raw bytes win when a frame carries both bytes and a texture; the bytes are read as
            // NV21 of width x height.
            buffer = new NV21Buffer(frame.buffer, frame.width, frame.height, null);
        } else {
            // A converter is built for each frame and released below, once the texture has been
            // read into I420 memory, so the delivered frame no longer refers to the caller's
            // texture.
            YuvConverter yuvConverter = new YuvConverter();
            VideoFrame.TextureBuffer textureBuffer = new TextureBufferImpl(frame.width,
                    frame.height,
                    frame.texture.type.equals(QNTexture.TextureType.OES) ? VideoFrame.TextureBuffer.Type.OES :
                            VideoFrame.TextureBuffer.Type.RGB,
                    frame.texture.id,
                    RendererCommon.convertMatrixToAndroidGraphicsMatrix(frame.texture.transformMatrix),
                    frame.texture.handler,
                    yuvConverter,
                    null);
            buffer = textureBuffer.toI420();
            textureBuffer.release();
            // The converter is released on the texture's handler thread, ahead of work already
            // queued there, and this call blocks until that release has run.
            ThreadUtils.invokeAtFrontUninterruptibly(frame.texture.handler, yuvConverter::release);
        }

        // Elapsed realtime has millisecond resolution, so 1234 ms becomes 1,234,000,000 ns.
        long presentationTimestampNs = useWallClock ?
                TimeUnit.MILLISECONDS.toNanos(SystemClock.elapsedRealtime()) :
                frame.timestampNs;

        VideoFrame videoFrame = new VideoFrame(buffer, frame.rotation, presentationTimestampNs);
        capturer.deliverFrame(videoFrame);
        // Drops this method's own reference once deliverFrame has returned.
        videoFrame.release();
    }
}
