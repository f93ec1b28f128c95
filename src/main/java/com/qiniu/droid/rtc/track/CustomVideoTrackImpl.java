/*
 * Runs a local video track whose frames are pushed by the app. The constructor makes an
 * ImportVideoTrackSource the track's frame source, init optionally sets the encoder size, and
 * pushVideoFrame forwards each frame to the source. Pushed frames are counted in one-minute
 * windows, reported as platform events, and any partial window is flushed on destroy.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.QNVideoFrame;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.media.ImportVideoTrackSource;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomVideoTrackImpl extends LocalVideoTrackImpl implements QNCustomVideoTrack {
    private ImportVideoTrackSource frameSource;
    /**
     * Window state as in the custom audio track: 0 start means no open window, lastFrameTime is
     * the latest frame that did not close one, and frameCount counts frames in the open window.
     */
    private long windowStartTime;
    private long lastFrameTime;
    private int frameCount;

    @CalledByNative
    public CustomVideoTrackImpl(long nativeTrack) {
        super(nativeTrack);
        frameSource = new ImportVideoTrackSource();
        // Assigned here so the base class's play, frame listener and destroy have a source from
        // the start.
        trackSource = frameSource;
    }

    public void init(QNCustomVideoTrackConfig config) {
        QNVideoEncoderConfig encoderConfig = config.getVideoEncoderConfig();
        // Encoder size is set only when the config carries encoder settings; otherwise nothing is
        // changed here.
        if (encoderConfig != null) {
            setEncoderSize(encoderConfig.getWidth(), encoderConfig.getHeight(), encoderConfig.getFrameRate());
        }
    }

    @Override
    public void pushVideoFrame(QNVideoFrame videoFrame) {
        frameSource.pushVideoFrame(videoFrame);
        // report the pushed frame count once per minute
        if (windowStartTime == 0) {
            windowStartTime = System.currentTimeMillis();
        }
        frameCount++;
        // The first frame at or after 60000 ms from window start is counted, reported with the
        // elapsed time, and resets the window; earlier frames only record their time.
        if (System.currentTimeMillis() - windowStartTime >= 60 * 1000) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "count", frameCount);
            JsonUtils.put(jsonObject, "duration_ms", System.currentTimeMillis() - windowStartTime);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, jsonObject.toString()));
            windowStartTime = 0;
            lastFrameTime = 0;
            frameCount = 0;
        } else {
            lastFrameTime = System.currentTimeMillis();
        }

    }

    @Override
    public void destroy() {
        // Flushes a partial window before base teardown. Example: window opened at 1000 and last
        // frame at 30000 gives duration_ms 29000.
        if (frameCount > 0) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "count", frameCount);
            JsonUtils.put(jsonObject, "duration_ms", lastFrameTime - windowStartTime);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushVideoFrame, jsonObject.toString()));
            windowStartTime = 0;
            lastFrameTime = 0;
            frameCount = 0;
        }
        super.destroy();
    }

    private void setEncoderSize(int width, int height, int fps) {
        frameSource.setEncoderSize(width, height, fps);
    }
}
