/*
 * Adds capture volume, level readout and raw-frame listener handling to a local track, all through
 * an RtcAudioManager attached with setAudioSource. The volume setter and the level getter each
 * report only their first call, and the listener setter reports every call. On destroy, any
 * registered listener is removed before base teardown.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNLocalAudioTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import org.json.JSONObject;

public class LocalAudioTrackImpl extends LocalTrackImpl implements QNLocalAudioTrack {
    private QNAudioFrameListener audioFrameListener;
    /**
     * Package-visible so subclasses can push to and configure it directly; setVolume and destroy
     * guard against null, while getVolumeLevel and setAudioFrameListener need it attached.
     */
    RtcAudioManager audioSource;
    /**
     * Each flag makes its API report only on the first call for this track.
     */
    private boolean volumeLevelReported;
    private boolean volumeReported;

    public LocalAudioTrackImpl(long nativeTrack) {
        super(nativeTrack);
    }

    public void setAudioSource(RtcAudioManager audioSource) {
        this.audioSource = audioSource;
    }

    @Override
    public void setVolume(double volume) {
        // Accepted range is 0 to 10 inclusive; for example -1 or 10.5 is logged and ignored, with
        // nothing applied or reported.
        if (volume < 0 || volume > 10) {
            RtcLog.w("LocalAudioTrackImpl", "Not support parameter");
            return;
        }
        // Gain is applied only when a source is attached, but the first valid call is reported
        // either way.
        if (audioSource != null) {
            audioSource.setCaptureGain(volume);
        }
        if (!volumeReported) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetVolume));
            volumeReported = true;
        }
    }

    @Override
    public float getVolumeLevel() {
        if (!volumeLevelReported) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                    new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.GetVolumeLevel));
            volumeLevelReported = true;
        }
        return audioSource.getRecordVolume();
    }

    @Override
    public void setAudioFrameListener(QNAudioFrameListener listener) {
        JSONObject jsonObject = new JSONObject();
        JsonUtils.put(jsonObject, "valid_listener", listener != null);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.SetAudioFrameListener, jsonObject.toString()));
        // This track keeps at most one registered listener. Null unregisters the current one; a
        // new one replaces the old after unregistering it, so the old and new are not attached
        // together.
        if (listener == null) {
            audioSource.removeCaptureFrameListener(audioFrameListener);
            audioFrameListener = null;
        } else {
            if (audioFrameListener != null) {
                audioSource.removeCaptureFrameListener(audioFrameListener);
            }
            audioFrameListener = listener;
            audioSource.addCaptureFrameListener(audioFrameListener);
        }
    }

    @Override
    public void destroy() {
        // Unregisters this track's listener from the shared source before base teardown.
        if (audioSource != null) {
            if (audioFrameListener != null) {
                audioSource.removeCaptureFrameListener(audioFrameListener);
                audioFrameListener = null;
            }
        }
        super.destroy();
    }
}
