// Stand-in for the SDK's native engine: QNRTCClient's natives, run by the in-memory room.
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.Map;

@Implements(QNRTCClient.class)
public class ShadowQNRTCClient {
    @Implementation
    protected static void nativeSetClientRole(long client, QNClientRole role, QNClientRoleResultCallback callback) {
        NativeEngine.setClientRole(client, role, callback);
    }

    @Implementation
    protected static void nativeJoin(long client, String token, String userData) {
        // userData is dropped here, so the in-memory room never receives it; a real join carries
        // it to the room, where remote users can read it.
        NativeEngine.join(client, token);
    }

    @Implementation
    protected static void nativeLeave(long client) {
        NativeEngine.leave(client);
    }

    @Implementation
    protected static QNConnectionState nativeGetConnectionState(long client) {
        return NativeEngine.client(client).state;
    }

    @Implementation
    protected static void nativeSetAutoSubscribe(long client, boolean autoSubscribe) {
        NativeEngine.client(client).autoSubscribe = autoSubscribe;
    }

    @Implementation
    protected static void nativePublish(long client, List<QNLocalTrack> tracks, QNPublishResultCallback callback) {
        NativeEngine.publish(client, tracks, callback);
    }

    @Implementation
    protected static void nativeUnPublish(long client, List<QNLocalTrack> tracks) {
        NativeEngine.unpublish(client, tracks);
    }

    @Implementation
    protected static void nativeSubscribe(long client, List<QNRemoteTrack> tracks) {
        NativeEngine.setSubscribed(client, tracks, true);
    }

    @Implementation
    protected static void nativeUnSubscribe(long client, List<QNRemoteTrack> tracks) {
        NativeEngine.setSubscribed(client, tracks, false);
    }

    @Implementation
    protected static void nativeSendMessage(long client, List<String> users, String messageId, String message) {
        NativeEngine.sendMessage(client, users, messageId, message);
    }

    @Implementation
    protected static long nativeSetLiveStreamingListener(long client, QNLiveStreamingListener listener) {
        NativeEngine.client(client).liveListener = listener;
        return NativeEngine.nextHandle.incrementAndGet();
    }

    @Implementation
    protected static void nativeUnSetLiveStreamingListener(long client, long listener) {
        NativeEngine.client(client).liveListener = null;
    }

    @Implementation
    protected static void nativeStartDirectStreaming(long client, QNDirectLiveStreamingConfig config) {
        // No stream is pushed anywhere. Both kinds of live stream only reach the in-memory room,
        // whereas the real engine has the server push the stream to the config's url.
        NativeEngine.startStream(client, config, config.toJsonObject());
    }

    @Implementation
    protected static void nativeStopDirectStreaming(long client, QNDirectLiveStreamingConfig config) {
        NativeEngine.stopStream(client, config);
    }

    @Implementation
    protected static void nativeStartTranscodingStreaming(long client, QNTranscodingLiveStreamingConfig config) {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "id", config.getStreamID());
        JsonUtils.put(json, "url", config.getUrl());
        JsonUtils.put(json, "width", config.getWidth());
        JsonUtils.put(json, "height", config.getHeight());
        JsonUtils.put(json, "fps", config.getVideoFrameRate());
        JsonUtils.put(json, "bitrate", config.getBitrate());
        if (config.getBackground() != null) {
            JsonUtils.put(json, "background", config.getBackground().toJsonObject());
        }
        if (config.getWatermarks() != null) {
            JSONArray watermarks = new JSONArray();
            for (QNTranscodingLiveStreamingImage image : config.getWatermarks()) {
                watermarks.put(image.toJsonObject());
            }
            JsonUtils.put(json, "watermarks", watermarks);
        }
        NativeEngine.startStream(client, config, json);
    }

    @Implementation
    protected static void nativeStopTranscodingStreaming(long client, QNTranscodingLiveStreamingConfig config) {
        NativeEngine.stopStream(client, config);
    }

    @Implementation
    protected static void nativeSetTranscodingTracks(long client, String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        NativeEngine.updateTranscodingTracks(client, streamID, tracks, true);
    }

    @Implementation
    protected static void nativeRemoveTranscodingTracks(long client, String streamID, List<QNTranscodingLiveStreamingTrack> tracks) {
        NativeEngine.updateTranscodingTracks(client, streamID, tracks, false);
    }

    @Implementation
    protected static void nativeStartMediaRelay(long client, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        NativeEngine.relay(client, configuration, callback);
    }

    @Implementation
    protected static void nativeUpdateMediaRelay(long client, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        NativeEngine.relay(client, configuration, callback);
    }

    @Implementation
    protected static void nativeStopMediaRelay(long client, QNMediaRelayResultCallback callback) {
        NativeEngine.relay(client, null, callback);
    }

    @Implementation
    protected static QNRemoteUser nativeGetRemoteUser(long client, String userID) {
        return NativeEngine.remoteUser(client, userID);
    }

    @Implementation
    protected static List<QNRemoteUser> nativeGetRemoteUsers(long client) {
        return NativeEngine.remoteUserList(client);
    }

    @Implementation
    protected static List<QNTrack> nativeGetPublishedTracks(long client) {
        return NativeEngine.publishedTracks(client);
    }

    @Implementation
    protected static long nativeSetNetworkQualityListener(long client, QNNetworkQualityListener listener) {
        NativeEngine.client(client).qualityListener = listener;
        return NativeEngine.nextHandle.incrementAndGet();
    }

    @Implementation
    protected static void nativeUnSetNetworkQualityListener(long client, long listener) {
        NativeEngine.client(client).qualityListener = null;
    }

    @Implementation
    protected static Map nativeGetUserNetworkQuality(long client) {
        return NativeEngine.networkQuality(client);
    }

    @Implementation
    protected static Map nativeGetRemoteVideoTrackStats(long client) {
        return NativeEngine.stats(client, false, true);
    }

    @Implementation
    protected static Map nativeGetRemoteAudioTrackStats(long client) {
        return NativeEngine.stats(client, false, false);
    }

    @Implementation
    protected static Map nativeGetLocalVideoTrackStats(long client) {
        return NativeEngine.stats(client, true, true);
    }

    @Implementation
    protected static Map nativeGetLocalAudioTrackStats(long client) {
        return NativeEngine.stats(client, true, false);
    }

    @Implementation
    protected static void nativeDestroy(long client) {
        NativeEngine.destroyClient(client);
    }
}
