/*
 * Holds the process-wide RTC state in static fields and is the entry point for setting it up and
 * tearing it down. init builds one manager from the setting, starts the native layer and reports
 * platform info. The track factories and audio setters delegate to that manager, and they return
 * null or do nothing when it is absent, most of them with a warning. At most one client exists at
 * a time, and its events reach the app through a wrapper that replays them on the main thread.
 * deinit leaves and destroys the client, then releases the registered views, the manager, the
 * native layer and file logging in that order, so init can run again.
 */
package com.qiniu.droid.rtc.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomAudioTrack;
import com.qiniu.droid.rtc.QNCustomAudioTrackConfig;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNCustomVideoTrack;
import com.qiniu.droid.rtc.QNCustomVideoTrackConfig;
import com.qiniu.droid.rtc.QNFileLogHelper;
import com.qiniu.droid.rtc.QNInnerClassUtil;
import com.qiniu.droid.rtc.QNLocalTrack;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.QNRenderView;
import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNSurfaceView;
import com.qiniu.droid.rtc.QNTextureView;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.EglBase;

/**
 * QNRTCCore：负责初始化 WebRTC 环境相关参数及对外提供创建本地多媒体轨道、创建 RTC 通话房间客户端等功能的入口。
 */
public class QNRTCCore {
    /**
     * Created by init and cleared by deinit; the factories and setters test this for null rather
     * than the initialized flag.
     */
    private static RTCManager rtcManager;
    private static QNRTCClient client;
    /**
     * Views collected only so deinit can release them; nothing removes a single entry, and the
     * list is emptied only at deinit.
     */
    private static List<QNRenderView> renderViews = new ArrayList<>();

    /**
     * Makes a second init a no-op and makes deinit without init a no-op.
     */
    private static boolean initialized;

    /**
     * A repeated call is ignored even with a different setting or listener, so deinit must run
     * before new ones can take effect.
     */
    public static void init(Context context, QNRTCSetting setting, QNRTCEventListener listener) {
        if (initialized) {
            RtcLog.w("QNRTCCore", "Already init QNRTC!");
            return;
        }

        RtcLog.i("QNRTCCore", "QNRTCCore init, version: WebRTC-490e0f14c428;QNDroidRTC-0f0107b");

        // File logging is started first here and released last in deinit.
        QNFileLogHelper.getInstance().init(context);

        // A null setting falls back to a default QNRTCSetting.
        if (setting == null) {
            setting = new QNRTCSetting();
        }
        rtcManager = new RTCManager(context, setting);
        rtcManager.setEventListener(listener);

        // The native layer receives the same setting and the path of the app's private files
        // directory.
        QNRTCNative.init(setting, context.getFilesDir().getPath());
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.BaseInfo, new PlatformEvent.EventBaseInfo());
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.PlatInfo, new PlatformEvent.EventPlatformInfoForConfig());
        // Set last, so an exception in any step above leaves the core marked uninitialized.
        initialized = true;
    }

    public static void deinit() {
        RtcLog.i("QNRTCCore", "QNRTCCore deinit");
        if (!initialized) {
            RtcLog.w("QNRTCCore", "deinit without init QNRTC!");
            return;
        }
        // The client leaves before it is destroyed, and both happen while the manager still
        // exists.
        if (client != null) {
            client.leave();
            QNInnerClassUtil.innerDestroyClient(client);
            client = null;
        }

        // Only QNSurfaceView and QNTextureView are released; any other QNRenderView type is just
        // dropped from the list.
        for (QNRenderView renderView : renderViews) {
            if (renderView instanceof QNSurfaceView) {
                ((QNSurfaceView) renderView).release();
            } else if (renderView instanceof QNTextureView) {
                ((QNTextureView) renderView).release();
            }
        }
        renderViews.clear();

        if (rtcManager != null) {
            rtcManager.release();
            rtcManager = null;
        }

        // Native teardown runs after the manager is released, and file logging is released after
        // that.
        QNRTCNative.deinit();

        QNFileLogHelper.getInstance().release();

        // Cleared last, so a later init repeats the full setup.
        initialized = false;
    }

    /**
     * Returns the new client, or null with a warning when init has not run or a client already
     * exists; only deinit clears the existing client.
     */
    public static QNRTCClient createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        if (client == null && rtcManager != null) {
            client = QNInnerClassUtil.innerCreateRTCClient(
                    QNRTCNative.createClient(config, new MainThreadClientListener(listener, new Handler(Looper.getMainLooper()), rtcManager.getClientId())));
        } else {
            RtcLog.w("QNRTCCore", "Create client with manager " + rtcManager + ", client " + client);
            return null;
        }
        return client;
    }

    /**
     * Track factories: each one returns null when init has not run or deinit has cleared the
     * manager.
     */
    public static QNMicrophoneAudioTrack createMicrophoneAudioTrack(QNMicrophoneAudioTrackConfig config) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return rtcManager.createMicrophoneAudioTrack(config);
    }

    public static QNCustomAudioTrack createCustomAudioTrack(QNCustomAudioTrackConfig config) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return rtcManager.createCustomAudioTrack(config);
    }

    public static QNCameraVideoTrack createCameraVideoTrack(QNCameraVideoTrackConfig config) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return rtcManager.createCameraVideoTrack(config);
    }

    public static QNScreenVideoTrack createScreenVideoTrack(QNScreenVideoTrackConfig config) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return rtcManager.createScreenVideoTrack(config);
    }

    public static QNCustomVideoTrack createCustomVideoTrack(QNCustomVideoTrackConfig config) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Create track with null manager.");
            return null;
        }
        return rtcManager.createCustomVideoTrack(config);
    }

    public static void publishLocalTrack(QNLocalTrack track) {
        if (rtcManager != null) {
            rtcManager.removeLocalTrack(track);
        }
    }

    public static void setAudioRoute(boolean routeToSpeaker) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Set audio route with null manager.");
            return;
        }
        rtcManager.setAudioRoute(routeToSpeaker);
    }

    public static void setMuted(boolean mute) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Set mute with null manager.");
            return;
        }
        rtcManager.setMuted(mute);
    }

    public static void setAudioFrameListener(QNAudioFrameListener listener) {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Set mixed listener with null manager.");
            return;
        }
        rtcManager.setAudioFrameListener(listener);
    }

    public static AudioMixer getMixedAudioRenderer() {
        if (rtcManager == null) {
            RtcLog.w("QNRTCCore", "Get mixed instance with null manager.");
            return null;
        }
        return rtcManager.getMixedAudioRenderer();
    }

    /**
     * Unlike the methods above, these three getters do not check for a manager, so they throw
     * NullPointerException before init or after deinit.
     */
    public static EglBase.Context getEglContext() {
        return rtcManager.getEglContext();
    }

    public static RtcAudioManager getAudioRenderer() {
        return rtcManager.getAudioRenderer();
    }

    public static Context getContext() {
        return rtcManager.getContext();
    }

    /**
     * No duplicate check is made, so a view registered twice is released twice at deinit.
     */
    public static void registerRenderView(QNRenderView renderView) {
        renderViews.add(renderView);
    }

    public static void enableLogFile(boolean isEnable) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnable, null);
    }

    public static void enableLogFileWithPath(boolean isEnable, String path) {
        QNFileLogHelper.getInstance().setLogFileEnabled(isEnable, path);
    }

    /**
     * Zero or negative counts are logged as errors and leave the current limit unchanged.
     */
    public static void setLogFileMaxCount(int count) {
        if (count <= 0) {
            RtcLog.e("QNRTCCore", "Log file count can not less than or equal to 0");
        } else {
            QNFileLogHelper.getInstance().setLogFileMaxCount(count);
        }
    }

    /**
     * 将客户端事件转发到主线程，仅在客户端仍有效时回调
     */
    private static class MainThreadClientListener implements QNClientEventListener {
        /**
         * May be null, in which case isActive is false and every event is dropped.
         */
        private final QNClientEventListener listener;

        /**
         * Taken from the manager when the client was created; every delivered callback checks it
         * against the manager.
         */
        private final long clientId;
        /**
         * Bound to the main looper by createClient, so every event reaches the app on the main
         * thread.
         */
        private final Handler handler;

        MainThreadClientListener(QNClientEventListener listener, Handler handler, long clientId) {
            this.listener = listener;
            this.handler = handler;
            this.clientId = clientId;
        }

        /**
         * Evaluated when the posted task runs, not when the event arrives, so events still queued
         * when deinit clears the manager, or when the manager stops reporting this id active, are
         * dropped.
         */
        boolean isActive() {
            return listener != null && rtcManager != null && rtcManager.isClientActive(clientId);
        }

        @Override
        public void onConnectionStateChanged(QNConnectionState state, @Nullable QNConnectionDisconnectedInfo info) {
            // The arguments are captured by the lambda and delivered later; every callback below
            // uses the same post-then-check pattern.
            handler.post(() -> {
                if (isActive()) {
                    listener.onConnectionStateChanged(state, info);
                }
            });
        }

        @Override
        public void onUserJoined(String userId, String userData) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserJoined(userId, userData);
                }
            });
        }

        @Override
        public void onUserReconnecting(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnecting(userId);
                }
            });
        }

        @Override
        public void onUserReconnected(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserReconnected(userId);
                }
            });
        }

        @Override
        public void onUserLeft(String userId) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserLeft(userId);
                }
            });
        }

        @Override
        public void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserPublished(userId, tracks);
                }
            });
        }

        @Override
        public void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onUserUnpublished(userId, tracks);
                }
            });
        }

        @Override
        public void onSubscribed(String remoteUserId, List<QNRemoteAudioTrack> remoteAudioTracks, List<QNRemoteVideoTrack> remoteVideoTracks) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onSubscribed(remoteUserId, remoteAudioTracks, remoteVideoTracks);
                }
            });
        }

        @Override
        public void onMessageReceived(QNCustomMessage qnCustomMessage) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onMessageReceived(qnCustomMessage);
                }
            });
        }

        @Override
        public void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
            handler.post(() -> {
                if (isActive()) {
                    listener.onMediaRelayStateChanged(roomName, state);
                }
            });
        }
    }
}
