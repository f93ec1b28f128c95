/*
 * Each instance takes a fresh client id from a static counter and keeps every local track it
 * creates in a lock-guarded list until the track removes itself or release runs. It owns the EGL
 * base, the audio manager and the mixer built on that manager, and hands the first two to the
 * native engine through its getters. Calls must follow the order construct, setEventListener, then
 * create tracks. Release first marks the manager released, so isClientActive turns false, then
 * destroys the kept tracks before freeing the audio and GL resources.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Process;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.track.CameraVideoTrackImpl;
import com.qiniu.droid.rtc.track.CustomAudioTrackImpl;
import com.qiniu.droid.rtc.track.CustomVideoTrackImpl;
import com.qiniu.droid.rtc.track.LocalTrackImpl;
import com.qiniu.droid.rtc.track.MicrophoneAudioTrackImpl;
import com.qiniu.droid.rtc.track.ScreenVideoTrackImpl;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.PeerConnectionFactoryUtils;

import org.json.JSONObject;
import org.webrtc.EglBase;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins the parts of one SDK session: the audio device manager, the shared EGL context, WebRTC's
 * initialisation with the log path to the log files, the local tracks and the mixed audio
 * renderer. Created by QNRTCCore.init and released by deinit.
 */
class RTCManager {
    /**
     * Shared by all instances and incremented only in the constructor, so the first manager gets
     * id 1, the next 2, and an id is not handed out twice in one process.
     */
    private static long lastClientId;

    private final Context context;
    private final long clientId;
    private final EglBase eglBase;
    private final RtcAudioManager audioManager;
    private final AudioMixer audioMixer;
    /**
     * Guarded by this manager's lock; holds the tracks that release must still destroy.
     */
    private final List<QNLocalTrack> localTracks = new ArrayList<>();
    /**
     * Kept so the next setAudioFrameListener call can unregister it before registering a
     * replacement.
     */
    private QNAudioFrameListener audioFrameListener;
    /**
     * Set under the lock at the start of release; from then on isClientActive answers false for
     * every id.
     */
    private boolean released;

    /**
     * WebRTC is initialised here and the audio device started by setEventListener, before
     * QNRTCCore.init starts the native engine, which builds its factory from getEglContext() and
     * getAudioRenderer().
     */
    RTCManager(Context context, QNRTCSetting setting) {
        this.context = context;
        // Pre-increment makes ids start at 1, so 0 never names a client of this manager.
        clientId = ++lastClientId;
        eglBase = EglBase.create();
        audioManager = RtcAudioManager.create(context, setting);
        // The mixer is built on the same audio manager, so release stops the mixer before the
        // device it plays through.
        audioMixer = new AudioMixer(audioManager);
        // Log lines reach the log files with a one-letter level, as in "LS_INFO" -> "I".
        PeerConnectionFactoryUtils.initializeWebRtc(context, (message, severity, tag) ->
                QNFileLogHelper.getInstance().onLogMessage(severity.name().substring(3, 4), tag, message,
                        Process.myTid()), setting);
    }

    /**
     * The audio device starts once the app's listener is in place, so it hears the first route.
     */
    void setEventListener(QNRTCEventListener listener) {
        audioManager.setAudioDeviceListener(listener);
        audioManager.start();
    }

    long getClientId() {
        return clientId;
    }

    /**
     * Ids are never reused, so events of a client from an earlier init never match.
     */
    boolean isClientActive(long clientId) {
        return !released && this.clientId == clientId;
    }

    QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        // The native side builds the track, initialize binds it to this manager's audio device
        // with the same config, and keep records it so release can destroy it.
        MicrophoneAudioTrackImpl track = QNRTCNative.createMicrophoneAudioTrack(config);
        track.initialize(audioManager, config);
        return keep(track);
    }

    QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        CustomAudioTrackImpl track = QNRTCNative.createCustomAudioTrack(config);
        track.init(audioManager, config);
        return keep(track);
    }

    QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        // Video tracks need no audio device: camera and custom tracks are initialised from their
        // config alone, and the screen track only gets its encoder settings.
        CameraVideoTrackImpl track = QNRTCNative.createCameraVideoTrack(config);
        track.init(config);
        return keep(track);
    }

    QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        ScreenVideoTrackImpl track = QNRTCNative.createScreenVideoTrack(config);
        track.applyEncoderConfig(config);
        return keep(track);
    }

    QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        CustomVideoTrackImpl track = QNRTCNative.createCustomVideoTrack(config);
        track.init(config);
        return keep(track);
    }

    /**
     * Generic so each create method returns its own track type without a cast; synchronized with
     * removeLocalTrack and release, which use the same list.
     */
    private synchronized <T extends QNLocalTrack> T keep(T track) {
        localTracks.add(track);
        return track;
    }

    /**
     * Called by a local track that is being destroyed: the manager stops keeping it.
     */
    synchronized void removeLocalTrack(QNLocalTrack track) {
        // List.remove drops the first matching entry; a track that was never kept, or is already
        // gone, leaves the list unchanged.
        localTracks.remove(track);
    }

    void setAudioRoute(boolean routeToSpeaker) {
        // The change is reported to the native side first as an APIFired event with one-key JSON
        // params, for example {"speakerphone":true}, and then applied to the audio device.
        report(PlatformEvent.EventAPIFired.API.SetAudioRouteToSpeakerphone, "speakerphone", routeToSpeaker);
        audioManager.setSpeakerphoneOn(routeToSpeaker);
    }

    void setMuted(boolean mute) {
        report(PlatformEvent.EventAPIFired.API.SetSpeakerphoneMuted, "muted", mute);
        audioManager.setSpeakerMute(mute);
    }

    /**
     * The listener hears the mixed remote audio as it is played out; null removes it.
     */
    synchronized void setAudioFrameListener(QNAudioFrameListener listener) {
        // Unregistering the previous listener first keeps at most one frame listener registered;
        // passing the same listener again removes it and adds it back.
        if (audioFrameListener != null) {
            audioManager.removePlayFrameListener(audioFrameListener);
        }
        audioFrameListener = listener;
        if (listener != null) {
            audioManager.addPlayFrameListener(listener);
        }
    }

    AudioMixer getMixedAudioRenderer() {
        return audioMixer;
    }

    EglBase.Context getEglContext() {
        return eglBase.getEglBaseContext();
    }

    RtcAudioManager getAudioRenderer() {
        return audioManager;
    }

    Context getContext() {
        return context;
    }

    /**
     * Local tracks still kept are destroyed first, then the mixer, the audio device and the EGL
     * context are released.
     */
    void release() {
        List<QNLocalTrack> tracks;
        // The copy is taken under the lock because destroying a track calls removeLocalTrack,
        // which changes the list; iterating the live list would then fail.
        synchronized (this) {
            released = true;
            tracks = new ArrayList<>(localTracks);
        }
        for (QNLocalTrack track : tracks) {
            ((LocalTrackImpl) track).destroy();
        }
        // Tracks go first, then the mixer before the audio manager it was built on, and the EGL
        // context last.
        audioMixer.release();
        audioManager.stop();
        eglBase.release();
    }

    /**
     * Wraps one boolean in a JSON object and sends it to the native side as an APIFired event for
     * the given API.
     */
    private static void report(PlatformEvent.EventAPIFired.API api, String key, boolean value) {
        JSONObject params = new JSONObject();
        JsonUtils.put(params, key, value);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired,
                new PlatformEvent.EventAPIFired(api, params.toString()));
    }
}
