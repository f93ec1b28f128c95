/*
 * Wraps a native RTC client handle and exposes room, publish, subscribe, messaging, live
 * streaming, media relay and statistics calls to the app. Each public call first checks the handle
 * through checkNativeHandle, then forwards to a static native method that takes the handle as its
 * first argument. When the handle is zero, calls log a warning and do nothing or return a default
 * value. Live streaming callbacks pass through a wrapper that reposts them to the main looper, and
 * the Java-side argument checks report their errors through that same wrapper. The native handles
 * of both registered listeners are kept so that setNetworkQualityListener and destroy can
 * unregister them before the client itself is destroyed.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only package code can build an instance, because the constructor is package-private; release
 * goes through the package-private destroy.
 */
public class QNRTCClient {

    private static final String TAG = "QNRTCClient";

    /**
     * Handle of the native client. A value of zero means it is missing or destroyed, and every
     * gated method then skips its native call. destroy is the only place that resets it to zero.
     */
    private long nativeClient;
    /**
     * Handle returned by nativeSetLiveStreamingListener for the registered wrapper, kept so
     * destroy can unregister it; zero means nothing is registered.
     */
    private long nativeLiveStreamingListener;
    /**
     * Created at most once per live handle and then reused; only the app listener inside it is
     * swapped. It is null until the first setLiveStreamingListener call, so the argument checks
     * have nowhere to report errors before then.
     */
    private QNLiveStreamingListenerWrapper mLiveStreamingListener;

    /**
     * Handle of the currently registered network quality listener, or zero when none is
     * registered; at most one is registered at a time.
     */
    private long nativeNetworkQualityListener;

    /**
     * A zero handle fails at once with a RuntimeException, so an instance that exists always
     * starts with a live handle.
     */
    QNRTCClient(long nativeClient) {
        if (nativeClient == 0L) {
            throw new RuntimeException("Failed to create nativeClient!");
        }
        this.nativeClient = nativeClient;
        RtcLog.i(TAG, "QNRTCClient " + nativeClient);
    }

    /**
     * 在房间内，设置是否自动订阅其他用户推送的资源（包含音频和视频等所有音视频资源）。
     *
     * @param autoSubscribe true：自动订阅其他用户推送的资源 false：需要调用subscribe接口订阅其他用户发布的音视频资源
     **/
    public void setAutoSubscribe(boolean autoSubscribe) {
        if (checkNativeHandle()) {
            nativeSetAutoSubscribe(nativeClient, autoSubscribe);
        }
    }

    /**
     * 设置直播模式下用户的角色。
     *
     * @param clientRole 用户角色
     * @param callback   设置结果回调
     * @see QNClientRole
     **/
    public void setClientRole(QNClientRole clientRole, QNClientRoleResultCallback callback) {
        if (checkNativeHandle()) {
            nativeSetClientRole(nativeClient, clientRole, callback);
        }
    }

    /**
     * 加入房间
     *
     * @param token 认证用的token
     * @see QNRTCClient#join(String token, String userData)
     */
    public void join(String token) {
        // Same as join(token, userData) with a null userData.
        join(token, null);
    }

    /**
     * 加入房间。
     *
     * @param token    鉴权 token
     * @param userData 用户自定义扩展信息
     */
    public void join(String token, String userData) {
        if (checkNativeHandle()) {
            nativeJoin(nativeClient, token, userData);
        }
    }

    /**
     * 离开房间，在房间内的用户，可以调用{@link QNRTCClient#leave()}函数退出房间。
     **/
    public void leave() {
        if (checkNativeHandle()) {
            nativeLeave(nativeClient);
        }
    }

    /**
     * 发布本地音视频到房间。
     *
     * @param tracks 需要发布的自定义本地音视频数据源列表。
     */
    public void publish(QNLocalTrack... tracks) {
        // Varargs are copied into a new ArrayList before being passed on, and the callback is
        // null. For example, publish(a, b) forwards a two-element list and no callback.
        publish(null, new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 发布本地音视频到房间。
     *
     * @param trackList 需要发布的自定义本地音视频数据源列表。
     * @see QNRTCClient#publish(List)
     */
    public void publish(List<QNLocalTrack> trackList) {
        // Passes the caller's list itself, not a copy, and a null callback.
        publish(null, trackList);
    }

    /**
     * 发布本地音视频到房间。
     *
     * @param callback 发布本地音视频的结果回调
     * @param tracks   需要发布的自定义本地音视频数据源列表。
     */
    public void publish(QNPublishResultCallback callback, QNLocalTrack... tracks) {
        publish(callback, new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 发布本地音视频到房间。
     *
     * @param callback  发布本地音视频的结果回调
     * @param trackList 需要发布的自定义本地音视频数据源列表。
     */
    public void publish(QNPublishResultCallback callback, List<QNLocalTrack> trackList) {
        if (checkNativeHandle()) {
            nativePublish(nativeClient, trackList, callback);
        }
    }

    /**
     * 取消发布本地音视频数据源
     *
     * @param tracks 取消发布的本地音视频数据源列表
     */
    public void unpublish(QNLocalTrack... tracks) {
        // Copies the varargs into a new ArrayList and delegates to the list overload, which holds
        // the handle check.
        unpublish(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 取消发布本地音视频数据源
     *
     * @param trackList 取消发布的本地音视频数据源列表
     * @see QNRTCClient#unpublish(List)
     */
    public void unpublish(List<QNLocalTrack> trackList) {
        if (checkNativeHandle()) {
            nativeUnPublish(nativeClient, trackList);
        }
    }

    /**
     * 订阅远端音轨和视频轨
     *
     * @param tracks 被订阅的远端tracks资源列表
     * @see QNRTCClient#subscribe(QNRemoteTrack...)
     */
    public void subscribe(QNRemoteTrack... tracks) {
        // Copies the varargs into a new ArrayList and delegates to the list overload.
        subscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 订阅远端音轨和视频轨
     *
     * @param trackList 被订阅的远端tracks资源列表
     * @see QNRTCClient#subscribe(List)
     */
    public void subscribe(List<QNRemoteTrack> trackList) {
        if (checkNativeHandle()) {
            nativeSubscribe(nativeClient, trackList);
        }
    }

    /**
     * 取消订阅指定的远端 track 的音视频流网络资源
     *
     * @param tracks 被取消订阅的远端tracks资源列表
     * @see QNRTCClient#unsubscribe(QNRemoteTrack...)
     */
    public void unsubscribe(QNRemoteTrack... tracks) {
        unsubscribe(new ArrayList<>(Arrays.asList(tracks)));
    }

    /**
     * 取消订阅指定的远端 track 的音视频流网络资源
     *
     * @param trackList 被取消订阅的远端tracks资源列表
     * @see QNRTCClient#unsubscribe(List)
     */
    public void unsubscribe(List<QNRemoteTrack> trackList) {
        if (checkNativeHandle()) {
            nativeUnSubscribe(nativeClient, trackList);
        }
    }

    /**
     * 发送消息
     *
     * @param messageId 消息的全局唯一标识
     * @param message   消息的透传数据
     */
    public void sendMessage(String messageId, String message) {
        // Forwards with a null users list; the three-argument overload documents null as visible
        // to everyone.
        sendMessage(null, messageId, message);
    }

    /**
     * 发送消息
     *
     * @param users     可见用户列表，为 null 时全局可见
     * @param messageId 消息的全局唯一标识
     * @param message   消息的透传数据
     */
    public void sendMessage(List<String> users, String messageId, String message) {
        if (checkNativeHandle()) {
            nativeSendMessage(nativeClient, users, messageId, message);
        }
    }

    /**
     * 获取 QNRTCClient 的连接状态
     *
     * @return QNConnectionState 的当前状态。
     * @see QNConnectionState
     */
    public QNConnectionState getConnectionState() {
        if (checkNativeHandle()) {
            return nativeGetConnectionState(nativeClient);
        }

        // Once the handle is gone, DISCONNECTED is reported without asking native.
        return QNConnectionState.DISCONNECTED;
    }

    /**
     * 设置 QNLiveStreamingListener，接受直接推流或转推服务状态变更的回调通知。
     *
     * @param listener 直推或者转推旁路服务回调监听器
     * @see QNLiveStreamingListener
     */
    public void setLiveStreamingListener(QNLiveStreamingListener listener) {
        if (checkNativeHandle()) {
            if (mLiveStreamingListener == null) {
                // The first call creates the wrapper, bound to a main-looper Handler, and
                // registers it natively once. Later calls only swap the app listener inside it.
                // Passing null stops delivery but leaves the native registration in place until
                // destroy.
                mLiveStreamingListener = new QNLiveStreamingListenerWrapper(new Handler(Looper.getMainLooper()));
                nativeLiveStreamingListener = nativeSetLiveStreamingListener(nativeClient, mLiveStreamingListener);
            }

            // Runs on every call, including the first one, so the newest listener wins.
            mLiveStreamingListener.setListener(listener);
        }
    }

    /**
     * 启动直接推流服务
     *
     * @param config 服务配置
     */
    public void startLiveStreaming(QNDirectLiveStreamingConfig config) {
        // These checks run before the handle check. An error reaches the app only if
        // setLiveStreamingListener was called earlier. The stream ID is reported as an empty
        // string because no config exists to read it from.
        if (config == null) {
            RtcLog.w(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        // A direct stream needs at least an audio track or a video track. If both are null, the
        // error carries the config's own stream ID, and native is never called.
        if (config.getAudioTrack() == null && config.getVideoTrack() == null) {
            RtcLog.w(TAG, "skip startLiveStreaming, QNDirectLiveStreamingConfig must contain one track at least");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Start live streaming failed because audio and video tracks are both null.");
                mLiveStreamingListener.onError(config.getStreamID(), errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeStartDirectStreaming(nativeClient, config);
        }
    }

    /**
     * 启动合流转推服务
     *
     * @param config 服务配置
     */
    public void startLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        // The transcoding variant only rejects a null config; it does no track check.
        if (config == null) {
            RtcLog.w(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.START,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Start live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeStartTranscodingStreaming(nativeClient, config);
        }
    }

    /**
     * 停止直接推流服务。
     *
     * @param config 服务配置
     */
    public void stopLiveStreaming(QNDirectLiveStreamingConfig config) {
        // Same pattern as start, but the error is tagged STOP so the app can tell which operation
        // failed.
        if (config == null) {
            RtcLog.w(TAG, "QNDirectLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeStopDirectStreaming(nativeClient, config);
        }
    }

    /**
     * 停止合流转推服务。
     *
     * @param config 服务配置
     */
    public void stopLiveStreaming(QNTranscodingLiveStreamingConfig config) {
        if (config == null) {
            RtcLog.w(TAG, "QNTranscodingLiveStreamingConfig can not be null");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.STOP,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Stop live streaming failed because config is null.");
                mLiveStreamingListener.onError("", errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeStopTranscodingStreaming(nativeClient, config);
        }
    }

    /**
     * 动态设置合流任务中的合流音视频轨，停止合流时请调用 stopLiveStreaming(QNTranscodingLiveStreamingConfig)
     *
     * @param transcodingTracks 合流音视频轨参数
     */
    public void setTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        // A null or empty track list is rejected as an UPDATE error with the caller's streamID,
        // and no native call is made. Removing tracks below applies the same rule.
        if (transcodingTracks == null || transcodingTracks.isEmpty()) {
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Update live streaming tracks failed because transcodingTracks is invalid.");
                mLiveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeSetTranscodingTracks(nativeClient, streamID, transcodingTracks);
        }
    }

    /**
     * 移除合流任务中的合流音视频轨，停止合流时请调用 stopLiveStreaming(QNTranscodingLiveStreamingConfig)
     *
     * @param transcodingTracks 合流音视频轨参数
     */
    public void removeTranscodingLiveStreamingTracks(String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks) {
        if (transcodingTracks == null || transcodingTracks.isEmpty()) {
            // Unlike setTranscodingLiveStreamingTracks, this path also writes a warning to the
            // log.
            RtcLog.w(TAG, "skip removeTranscodingLiveStreamingTracks, dummy parameters");
            if (mLiveStreamingListener != null) {
                QNLiveStreamingErrorInfo errorInfo = new QNLiveStreamingErrorInfo(QNLiveStreamingErrorInfo.Type.UPDATE,
                        QNErrorCode.ERROR_INVALID_PARAMETER, "Update live streaming tracks failed because transcodingTracks is invalid.");
                mLiveStreamingListener.onError(streamID, errorInfo);
            }
            return;
        }

        if (checkNativeHandle()) {
            nativeRemoveTranscodingTracks(nativeClient, streamID, transcodingTracks);
        }
    }

    /**
     * 设置监听房间内所有订阅的远端音频混流采集接口
     *
     * @param listener audio 混音混流后的帧数据回调
     */
    public void setRemoteTracksMixedAudioListener(QNAudioFrameListener listener) {
        // Goes to the static QNRTCCore rather than the native client handle, so it is not gated by
        // checkNativeHandle.
        QNRTCCore.setAudioFrameListener(listener);
    }

    /**
     * 开启媒体接力功能
     *
     * @param configuration 媒体接力配置。
     * @param callback      结果回调
     */
    public void startMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            // The configuration and callback are passed through without Java-side validation.
            nativeStartMediaRelay(nativeClient, configuration, callback);
        }
    }

    /**
     * 更新媒体接力任务
     *
     * @param configuration 媒体接力配置。
     * @param callback      结果回调
     */
    public void updateMediaRelay(QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            nativeUpdateMediaRelay(nativeClient, configuration, callback);
        }
    }

    /**
     * 停止媒体接力功能
     *
     * @param callback 返回媒体转发任务成功与否的回调
     */
    public void stopMediaRelay(QNMediaRelayResultCallback callback) {
        if (checkNativeHandle()) {
            nativeStopMediaRelay(nativeClient, callback);
        }
    }

    /**
     * 根据房间内用户 ID 获取远端用户对象。
     *
     * @param userID 房间内用户的ID
     * @return 当前用户对象。
     * @see QNRemoteUser
     */
    public QNRemoteUser getRemoteUser(String userID) {
        if (checkNativeHandle()) {
            return nativeGetRemoteUser(nativeClient, userID);
        }

        // Returns null when the handle is gone, so callers must handle null as well as an unknown
        // user.
        return null;
    }

    /**
     * 返回当前房间内远端用户列表。
     *
     * @return {@link List<QNRemoteUser>}。
     * @see QNRemoteUser
     */
    public List<QNRemoteUser> getRemoteUsers() {
        if (checkNativeHandle()) {
            return nativeGetRemoteUsers(nativeClient);
        }

        // Returns a fresh empty list rather than null when the handle is gone. The other
        // collection getters below follow the same rule.
        return new ArrayList<>();
    }

    /**
     * 获取已经发布的音视频数据源
     *
     * @return List<QNTrack> 返回tracks列表
     */
    public List<QNTrack> getPublishedTracks() {
        if (checkNativeHandle()) {
            return nativeGetPublishedTracks(nativeClient);
        }

        return new ArrayList<>();
    }

    /**
     * 设置用户网络状态回调。设置为 null 可停止回调
     */
    public void setNetworkQualityListener(QNNetworkQualityListener listener) {
        if (checkNativeHandle()) {
            // Any existing registration is removed and its handle cleared before a new one is
            // made, so repeated calls never leave two listeners registered. With a null listener,
            // the method ends after this step and nothing is registered.
            if (nativeNetworkQualityListener != 0L) {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0L;
            }
            if (listener != null) {
                nativeNetworkQualityListener = nativeSetNetworkQualityListener(nativeClient, listener);
            }
        }
    }

    /**
     * 手动获取房间内远端用户网络评分
     *
     * @return Map 结构为<userId, QNNetworkQuality>
     */
    public Map<String, QNNetworkQuality> getUserNetworkQuality() {
        if (checkNativeHandle()) {
            // Native returns a raw Map, so the generic key and value types here rest on native
            // filling it as documented.
            return nativeGetUserNetworkQuality(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * 获取远端视频统计项信息
     *
     * @return Map 结构为<trackId, QNRemoteVideoTrackStats>
     */
    public Map<String, QNRemoteVideoTrackStats> getRemoteVideoTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetRemoteVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * 获取远端音频统计项信息
     *
     * @return Map 结构为<trackId, QNRemoteAudioTrackStats>
     */
    public Map<String, QNRemoteAudioTrackStats> getRemoteAudioTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetRemoteAudioTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * 获取本地视频统计项信息
     *
     * @return Map 结构为<trackId, List<QNLocalVideoTrackStats>>
     */
    public Map<String, List<QNLocalVideoTrackStats>> getLocalVideoTrackStats() {
        if (checkNativeHandle()) {
            // Each track ID maps to a list of stats rather than one object, matching the
            // documented structure of several entries per track.
            return nativeGetLocalVideoTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * 获取本地音频统计项信息
     *
     * @return Map 结构为<trackId, QNLocalAudioTrackStats>
     */
    public Map<String, QNLocalAudioTrackStats> getLocalAudioTrackStats() {
        if (checkNativeHandle()) {
            return nativeGetLocalAudioTrackStats(nativeClient);
        }
        return new HashMap<>();
    }

    /**
     * This is the gate for every handle-based call. Including this in the log line identifies
     * which instance was used after destroy.
     */
    private boolean checkNativeHandle() {
        if (nativeClient == 0L) {
            RtcLog.w(TAG, "Invalid native handle " + this + "; check !!!");
            return false;
        }

        return true;
    }

    /**
     * 释放本地资源
     */
    void destroy() {
        // Listeners are unregistered while the client handle is still valid, because each
        // unregister call takes it. nativeDestroy comes last, and the handle is then zeroed, so a
        // second destroy only logs.
        if (checkNativeHandle()) {
            if (nativeLiveStreamingListener != 0L) {
                nativeUnSetLiveStreamingListener(nativeClient, nativeLiveStreamingListener);
                nativeLiveStreamingListener = 0L;
            }

            // Dropping the wrapper also silences the argument-check errors in start, stop and
            // track updates after destroy.
            mLiveStreamingListener = null;

            if (nativeNetworkQualityListener != 0L) {
                nativeUnSetNetworkQualityListener(nativeClient, nativeNetworkQualityListener);
                nativeNetworkQualityListener = 0L;
            }

            // After this call the old handle value must not be passed to native again; zeroing the
            // field on the next line makes sure of that.
            nativeDestroy(nativeClient);

            nativeClient = 0L;
        }

        RtcLog.i(TAG, "destroy");
    }

    /**
     * All native entry points are static and take the handle explicitly, so the Java object
     * carries no native state except the long fields above.
     */
    private static native void nativeSetClientRole(long nativeClient, QNClientRole clientRole, QNClientRoleResultCallback callback);

    private static native void nativeJoin(long nativeClient, String token, String userData);

    private static native void nativeLeave(long nativeClient);

    private static native QNConnectionState nativeGetConnectionState(long nativeClient);

    private static native void nativeSetAutoSubscribe(long nativeClient, boolean autoSubscribe);

    private static native void nativePublish(long nativeClient, List<QNLocalTrack> trackList, QNPublishResultCallback callback);

    private static native void nativeUnPublish(long nativeClient, List<QNLocalTrack> trackList);

    private static native void nativeSubscribe(long nativeClient, List<QNRemoteTrack> trackList);

    private static native void nativeUnSubscribe(long nativeClient, List<QNRemoteTrack> trackList);

    private static native void nativeSendMessage(long nativeClient, List<String> users, String messageId, String message);

    /**
     * Returns a native handle for the registered listener. It is stored in
     * nativeLiveStreamingListener and later passed back to nativeUnSetLiveStreamingListener.
     */
    private static native long nativeSetLiveStreamingListener(long nativeClient, QNLiveStreamingListener listener);

    private static native void nativeUnSetLiveStreamingListener(long nativeClient, long nativeListener);

    private static native void nativeStartDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    private static native void nativeStopDirectStreaming(long nativeClient, QNDirectLiveStreamingConfig config);

    private static native void nativeStartTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    private static native void nativeStopTranscodingStreaming(long nativeClient, QNTranscodingLiveStreamingConfig config);

    private static native void nativeSetTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks);

    private static native void nativeRemoveTranscodingTracks(long nativeClient, String streamID, List<QNTranscodingLiveStreamingTrack> transcodingTracks);

    private static native void nativeStartMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    private static native void nativeUpdateMediaRelay(long nativeClient, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback);

    private static native void nativeStopMediaRelay(long nativeClient, QNMediaRelayResultCallback callback);

    private static native QNRemoteUser nativeGetRemoteUser(long nativeClient, String userID);

    private static native List<QNRemoteUser> nativeGetRemoteUsers(long nativeClient);

    private static native List<QNTrack> nativeGetPublishedTracks(long nativeClient);

    private static native long nativeSetNetworkQualityListener(long nativeClient, QNNetworkQualityListener listener);

    private static native void nativeUnSetNetworkQualityListener(long nativeClient, long nativeListener);

    /**
     * These stats getters return raw Map types. The public methods above return them under generic
     * types without any conversion.
     */
    private static native Map nativeGetUserNetworkQuality(long nativeClient);

    private static native Map nativeGetRemoteVideoTrackStats(long nativeClient);

    private static native Map nativeGetRemoteAudioTrackStats(long nativeClient);

    private static native Map nativeGetLocalVideoTrackStats(long nativeClient);

    private static native Map nativeGetLocalAudioTrackStats(long nativeClient);

    private static native void nativeDestroy(long nativeClient);

    /**
     * Every callback is reposted to the main-thread Handler. Native events and the Java-side
     * validation errors therefore both reach the app asynchronously on the main thread.
     */
    private static class QNLiveStreamingListenerWrapper implements QNLiveStreamingListener {
        private QNLiveStreamingListener mUserListener;
        /**
         * Set once at construction; this wrapper always uses a main-looper Handler.
         */
        private final Handler mMainHandler;

        QNLiveStreamingListenerWrapper(Handler mainHandler) {
            mMainHandler = mainHandler;
        }

        /**
         * Takes effect for any callback whose runnable has not run yet, since each runnable reads
         * the field when it runs.
         */
        void setListener(QNLiveStreamingListener userListener) {
            mUserListener = userListener;
        }

        @Override
        public void onStarted(String streamID) {
            // The app listener is read inside the runnable, not at post time. A listener that is
            // replaced or set to null before the runnable runs is therefore skipped.
            mMainHandler.post(() -> {
                if (mUserListener != null) {
                    mUserListener.onStarted(streamID);
                }
            });
        }

        @Override
        public void onStopped(String streamID) {
            mMainHandler.post(() -> {
                if (mUserListener != null) {
                    mUserListener.onStopped(streamID);
                }
            });
        }

        @Override
        public void onTranscodingTracksUpdated(String streamID) {
            mMainHandler.post(() -> {
                if (mUserListener != null) {
                    mUserListener.onTranscodingTracksUpdated(streamID);
                }
            });
        }

        @Override
        public void onError(String streamID, QNLiveStreamingErrorInfo errorInfo) {
            // The Java argument checks call this too, so even an immediate validation failure is
            // reported on a later main-loop turn, not inside the failing call.
            mMainHandler.post(() -> {
                if (mUserListener != null) {
                    mUserListener.onError(streamID, errorInfo);
                }
            });
        }
    }
}
