/*
 * Runs a local audio track fed by the app. pushAudioFrame copies each frame's bytes and hands them
 * to the shared RtcAudioManager in that manager's format, resampling when the frame's format
 * differs. init attaches the manager, then configures it for external input. Pushed frames are
 * counted in one-minute windows and reported as platform events, and destroy flushes any partial
 * window.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrame;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.renderer.audio.AudioResampler;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class CustomAudioTrackImpl extends LocalAudioTrackImpl implements QNCustomAudioTrack {
    /**
     * Selects the path in pushAudioFrame: true sends raw bytes to native code, false goes through
     * the Java audio source with format matching and frame counting. Static, so the choice applies
     * to every custom audio track.
     */
    private static boolean useNativePush = false;
    AudioResampler resampler;
    /**
     * Window state: windowStartTime 0 means no window is open, lastFrameTime is the time of the
     * latest frame that did not close a window, and frameCount counts frames in the open window.
     */
    private long windowStartTime;
    private long lastFrameTime;
    private int frameCount;

    @SuppressWarnings("unused")
    @CalledByNative
    public CustomAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void init(RtcAudioManager audioManager, QNCustomAudioTrackConfig customAudioTrackConfig) {
        // Must come before applyConfig, which reads audioSource and skips configuration when it is
        // null.
        super.setAudioSource(audioManager);
        applyConfig(customAudioTrackConfig);
        resampler = new AudioResampler();
    }

    @Override
    public void pushAudioFrame(QNAudioFrame audioFrame) {
        // Copies exactly getSize() bytes from the start of the frame buffer, setting position and
        // limit on the caller's buffer to do so.
        byte[] data = new byte[audioFrame.getSize()];
        audioFrame.getData().position(0);
        audioFrame.getData().limit(audioFrame.getSize());
        audioFrame.getData().get(data);

        if (useNativePush) {
            nativePushAudioFrame(getNativeTrack(), data, audioFrame.getSize(),
                    audioFrame.getBitsPerSample(), audioFrame.getSampleRate(), audioFrame.getNumberOfChannels());
        } else {
            QNAudioFormat audioFormat = new QNAudioFormat(audioFrame.getNumberOfChannels(), audioFrame.getSampleRate(), audioFrame.getBitsPerSample());
            // Formats are compared by channel count, sample rate and bits per sample. A match
            // passes through as is; otherwise the frame is resampled to the source's format and
            // dropped if the resampler returns null.
            if (audioSource.getAudioFormat().equals(audioFormat)) {
                audioSource.pushExternalAudioFrame(data);
            } else if (null != resampler) {
                byte[] dst = resampler.resample(data, audioFormat, audioSource.getAudioFormat());
                if (null != dst) {
                    audioSource.pushExternalAudioFrame(dst);
                }
            }
            // report the pushed frame count once per minute
            if (windowStartTime == 0) {
                windowStartTime = System.currentTimeMillis();
            }
            frameCount++;
            // Example: the first frame at time t opens the window; frames before t+60000 only
            // update lastFrameTime; the first frame at or after t+60000 is counted and reported
            // with the elapsed time, then all window state is reset so the next frame opens a new
            // window.
            if (System.currentTimeMillis() - windowStartTime >= 60 * 1000) {
                JSONObject jsonObject = new JSONObject();
                JsonUtils.put(jsonObject, "count", frameCount);
                JsonUtils.put(jsonObject, "duration_ms", System.currentTimeMillis() - windowStartTime);
                QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                        new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushAudioFrame, jsonObject.toString()));
                windowStartTime = 0;
                lastFrameTime = 0;
                frameCount = 0;
            } else {
                lastFrameTime = System.currentTimeMillis();
            }
        }
    }

    private void applyConfig(QNCustomAudioTrackConfig customAudioTrackConfig) {
        if (audioSource != null) {
            // Turns on external input and sets the expected input sample rate and channel count
            // from the configured audio quality.
            audioSource.setExternalAudioRecordEnabled(true);
            audioSource.setInputAudioParams(
                    customAudioTrackConfig.getAudioQuality().getSampleRate(),
                    customAudioTrackConfig.getAudioQuality().getChannelCount()
            );
        }
    }

    private static native void nativePushAudioFrame(long nativeTrack, byte[] audioData, int size, int bitsPerSample, int sampleRate, int numberOfChannels);

    @Override
    public void destroy() {
        resampler.release();
        resampler = null;
        // Flushes a partly filled window before base teardown. Its duration runs from window start
        // to the last frame that did not close a window.
        if (frameCount > 0) {
            JSONObject jsonObject = new JSONObject();
            JsonUtils.put(jsonObject, "count", frameCount);
            JsonUtils.put(jsonObject, "duration_ms", lastFrameTime - windowStartTime);
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.PushAudioFrame, jsonObject.toString()));
            windowStartTime = 0;
            lastFrameTime = 0;
            frameCount = 0;
        }
        super.destroy();
    }
}
