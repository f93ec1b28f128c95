// Stand-in for the SDK's native engine and the room servers it talks to: one in-memory room
// shared by the Robolectric shadows of the SDK's native methods. The far side of the room (remote
// users joining, publishing, sending messages, frames and PCM, leaving) is driven by the remote*
// calls below, which the example and the tests make in the host's place.
package com.qiniu.droid.rtc;

import android.os.SystemClock;
import android.util.Base64;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.room.Peers;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.track.RemoteAudioTrackImpl;
import com.qiniu.droid.rtc.track.RemoteTrackImpl;
import com.qiniu.droid.rtc.track.RemoteVideoTrackImpl;
import com.qiniu.droid.rtc.track.TrackImpl;
import com.qiniu.droid.rtc.track.Tracks;
import com.qiniu.droid.rtc.utils.AudioUtils;
import com.qiniu.droid.rtc.utils.JsonUtils;

import org.json.JSONObject;
import org.webrtc.CalledByNative;
import org.webrtc.VideoFrame;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class NativeEngine {
    /** A track the engine knows, local or remote, by handle. */
    public static class Track {
        public final long handle = nextHandle.incrementAndGet();
        public final String id = "track-" + handle;
        public final String tag;
        public final boolean video;
        public final boolean local;
        public String userId = "";
        public boolean muted, subscribed, capturing, earMonitor, multiProfile;
        public double volume = 1;
        public float level;
        public QNTrackProfile profile = QNTrackProfile.HIGH;
        public Object javaTrack;
        public long frames, bytes;
        public int lastWidth, lastHeight, lastRotation;
        public long lastTimestampNs;
        public final List<String> seis = new ArrayList<>();
        public final Map<Long, Object> listeners = new LinkedHashMap<>();
        public final List<Object> playTargets = new ArrayList<>();
        public QNAudioFrameListener counter;
        final long createdMs = SystemClock.uptimeMillis();

        Track(String tag, boolean video, boolean local) {
            this.tag = tag == null ? "" : tag;
            this.video = video;
            this.local = local;
            tracks.put(handle, this);
        }

        /** Counts one captured frame of this many bytes and, for video, its size. */
        public synchronized void count(int size, int width, int height) {
            frames++;
            bytes += size;
            lastWidth = width;
            lastHeight = height;
        }

        /** Bits per second of what went through the track since it was created. */
        int bitrate() {
            return (int) (bytes * 8000 / Math.max(1, SystemClock.uptimeMillis() - createdMs));
        }
    }

    /** A report made through QNRTCNative: its type, the event and what its getters returned. */
    public static class Report {
        public final Object type;
        public final Object event;
        public final Map<String, Object> values = new HashMap<>();

        Report(Object type, Object event) {
            this.type = type;
            this.event = event;
            for (Method m : event.getClass().getDeclaredMethods()) {
                if (m.isAnnotationPresent(CalledByNative.class) && m.getParameterCount() == 0) {
                    try {
                        m.setAccessible(true);
                        values.put(m.getName(), m.invoke(event));
                    } catch (ReflectiveOperationException ignored) {
                    }
                }
            }
        }
    }

    static class Client {
        final long handle = nextHandle.incrementAndGet();
        final QNRTCClientConfig config;
        final QNClientEventListener listener;
        QNConnectionState state = QNConnectionState.DISCONNECTED;
        QNClientRole role;
        boolean autoSubscribe = true;
        String userId;
        final List<Track> published = new ArrayList<>();
        QNLiveStreamingListener liveListener;
        final Map<String, JSONObject> streams = new LinkedHashMap<>();
        final Map<String, QNMediaRelayState> relays = new LinkedHashMap<>();
        QNNetworkQualityListener qualityListener;

        Client(QNRTCClientConfig config, QNClientEventListener listener) {
            this.config = config == null ? new QNRTCClientConfig() : config;
            this.listener = listener;
            role = this.config.getRole();
        }

        void setState(QNConnectionState state, QNConnectionDisconnectedInfo info) {
            this.state = state;
            listener.onConnectionStateChanged(state, info);
        }
    }

    /** A user on the far side of the room. */
    static class RemoteUser {
        final String id;
        final String data;
        final List<Track> tracks = new ArrayList<>();
        RemotePeer peer;
        QNNetworkQuality quality;

        RemoteUser(String id, String data) {
            this.id = id;
            this.data = data;
        }
    }

    static final AtomicLong nextHandle = new AtomicLong();
    public static final Map<Long, Track> tracks = new HashMap<>();
    static final Map<Long, Track> observers = new HashMap<>();
    static final Map<Long, Client> clients = new HashMap<>();
    static final Map<String, RemoteUser> remoteUsers = new LinkedHashMap<>();
    /** Messages the local user sent, per recipient. */
    public static final Map<String, List<QNCustomMessage>> sentMessages = new HashMap<>();
    public static final List<Report> reports = new ArrayList<>();
    public static QNRTCSetting setting;
    public static String filesDir;

    public static synchronized void report(Object type, Object event) {
        reports.add(new Report(type, event));
    }

    public static synchronized Track track(long handle) {
        return tracks.get(handle);
    }

    /** The local or remote track with this id, or null. */
    public static synchronized Track track(String trackId) {
        for (Track t : tracks.values()) {
            if (t.id.equals(trackId)) {
                return t;
            }
        }
        return null;
    }

    /** An observer handle through which captured frames of the track reach the engine. */
    public static synchronized long observe(Track track) {
        long observer = nextHandle.incrementAndGet();
        observers.put(observer, track);
        return observer;
    }

    public static synchronized Track observed(long observer) {
        return observers.get(observer);
    }

    public static synchronized Track newLocalTrack(String tag, boolean video) {
        Track track = new Track(tag, video, true);
        Client client = connected();
        if (client != null) {
            track.userId = client.userId;
        }
        return track;
    }

    /** Clears the room; called when the engine is stopped. */
    public static synchronized void reset() {
        tracks.clear();
        observers.clear();
        clients.clear();
        remoteUsers.clear();
        sentMessages.clear();
    }

    static Client connected() {
        for (Client c : clients.values()) {
            if (c.state == QNConnectionState.CONNECTED) {
                return c;
            }
        }
        return null;
    }

    static Client client(long handle) {
        return clients.get(handle);
    }

    // ---- the local client (QNRTCClient natives) ----

    public static synchronized long createClient(QNRTCClientConfig config, QNClientEventListener listener) {
        Client client = new Client(config, listener);
        clients.put(client.handle, client);
        return client.handle;
    }

    /**
     * The token is "key:sign:base64url(JSON)" with appId, roomName and userId; one that does not
     * decode to a room and a user is refused.
     */
    static synchronized void join(long handle, String token) {
        Client c = client(handle);
        JSONObject json = null;
        try {
            // Only the third colon-separated part is decoded, and the sign is never checked,
            // whereas the real SDK has the room server validate the whole token.
            String[] parts = token.split(":");
            json = new JSONObject(new String(Base64.decode(parts[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING), "UTF-8"));
        } catch (Exception ignored) {
        }
        if (json == null || json.optString("roomName").isEmpty() || json.optString("userId").isEmpty()) {
            c.setState(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(
                    QNConnectionDisconnectedInfo.Reason.ERROR, QNErrorCode.ERROR_TOKEN_ERROR, "invalid token"));
            return;
        }
        c.userId = json.optString("userId");
        c.setState(QNConnectionState.CONNECTING, null);
        for (Track t : tracks.values()) {
            if (t.local) {
                t.userId = c.userId;
            }
        }
        QNFileLogHelper.getInstance().setRoomInfoAndSave(c.userId, json.optString("roomName"), json.optString("appId"));
        // CONNECTING and CONNECTED are both reported before join returns, whereas in the real SDK
        // CONNECTED arrives later, once the room server has answered.
        c.setState(QNConnectionState.CONNECTED, null);
        for (RemoteUser u : remoteUsers.values()) {
            announce(c, u);
        }
    }

    static synchronized void leave(long handle) {
        Client c = client(handle);
        if (c.state == QNConnectionState.DISCONNECTED) {
            return;
        }
        for (RemoteUser u : remoteUsers.values()) {
            for (Track t : u.tracks) {
                dropRemoteTrack(t);
            }
            Peers.destroy(u.peer);
            u.peer = null;
        }
        c.published.clear();
        c.streams.clear();
        c.relays.clear();
        c.setState(QNConnectionState.DISCONNECTED, new QNConnectionDisconnectedInfo(
                QNConnectionDisconnectedInfo.Reason.LEAVE, 0, ""));
    }

    static synchronized void destroyClient(long handle) {
        clients.remove(handle);
    }

    static synchronized void publish(long handle, List<QNLocalTrack> list, QNPublishResultCallback callback) {
        Client c = client(handle);
        if (c.state != QNConnectionState.CONNECTED) {
            if (callback != null) {
                callback.onError(QNErrorCode.ERROR_INVALID_STATE, "publish in state " + c.state);
            }
            return;
        }
        for (QNLocalTrack track : list) {
            Track t = track(((TrackImpl) track).getNativeTrack());
            if (t != null && !c.published.contains(t)) {
                c.published.add(t);
            }
        }
        // onPublished fires before publish returns and with no server round trip, whereas the real
        // SDK calls it only after the server has accepted the tracks.
        if (callback != null) {
            callback.onPublished();
        }
    }

    static synchronized void unpublish(long handle, List<QNLocalTrack> list) {
        for (QNLocalTrack track : list) {
            client(handle).published.remove(track(track.getTrackID()));
        }
    }

    /** A destroyed local track leaves the published lists. */
    public static synchronized void destroyLocalTrack(long trackHandle) {
        Track t = tracks.remove(trackHandle);
        for (Client c : clients.values()) {
            c.published.remove(t);
        }
    }

    static synchronized List<QNTrack> publishedTracks(long handle) {
        List<QNTrack> list = new ArrayList<>();
        for (Track t : client(handle).published) {
            list.add((QNTrack) t.javaTrack);
        }
        return list;
    }

    static synchronized void setSubscribed(long handle, List<QNRemoteTrack> list, boolean subscribed) {
        Client c = client(handle);
        Map<String, List<QNRemoteTrack>> byUser = new LinkedHashMap<>();
        for (QNRemoteTrack track : list) {
            Track t = track(((TrackImpl) track).getNativeTrack());
            if (t != null && t.subscribed != subscribed) {
                t.subscribed = subscribed;
                byUser.computeIfAbsent(t.userId, k -> new ArrayList<>()).add(track);
            }
        }
        if (!subscribed) {
            return;
        }
        for (Map.Entry<String, List<QNRemoteTrack>> e : byUser.entrySet()) {
            List<QNRemoteAudioTrack> audio = new ArrayList<>();
            List<QNRemoteVideoTrack> video = new ArrayList<>();
            for (QNRemoteTrack track : e.getValue()) {
                if (track instanceof QNRemoteVideoTrack) {
                    video.add((QNRemoteVideoTrack) track);
                } else {
                    audio.add((QNRemoteAudioTrack) track);
                }
            }
            c.listener.onSubscribed(e.getKey(), audio, video);
        }
    }

    static synchronized void sendMessage(long handle, List<String> users, String messageId, String message) {
        Client c = client(handle);
        QNCustomMessage sent = new QNCustomMessage(messageId, c.userId, message, System.currentTimeMillis());
        for (String user : users != null ? users : new ArrayList<>(remoteUsers.keySet())) {
            sentMessages.computeIfAbsent(user, k -> new ArrayList<>()).add(sent);
        }
    }

    static synchronized void setClientRole(long handle, QNClientRole role, QNClientRoleResultCallback callback) {
        Client c = client(handle);
        if (c.config.getMode() != QNClientMode.LIVE) {
            callback.onError(QNErrorCode.ERROR_INVALID_CLIENT_MODE, "client role needs LIVE mode");
            return;
        }
        c.role = role;
        callback.onResult(role);
    }

    static synchronized QNRemoteUser remoteUser(long handle, String userId) {
        RemoteUser u = remoteUsers.get(userId);
        return u == null ? null : u.peer;
    }

    static synchronized List<QNRemoteUser> remoteUserList(long handle) {
        List<QNRemoteUser> list = new ArrayList<>();
        for (RemoteUser u : remoteUsers.values()) {
            if (u.peer != null) {
                list.add(u.peer);
            }
        }
        return list;
    }

    // ---- live streaming and media relay ----

    static synchronized void startStream(long handle, QNLiveStreamingConfig config, JSONObject description) {
        Client c = client(handle);
        c.streams.put(config.getStreamID(), description);
        if (c.liveListener != null) {
            // onStarted fires at once and nothing is pushed anywhere, whereas the real SDK reports
            // a start only after the streaming server has taken the stream.
            c.liveListener.onStarted(config.getStreamID());
        }
    }

    static synchronized void stopStream(long handle, QNLiveStreamingConfig config) {
        Client c = client(handle);
        if (c.streams.remove(config.getStreamID()) == null) {
            if (c.liveListener != null) {
                c.liveListener.onError(config.getStreamID(), new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.STOP, QNErrorCode.ERROR_INVALID_PARAMETER, "stream not started"));
            }
        } else if (c.liveListener != null) {
            c.liveListener.onStopped(config.getStreamID());
        }
    }

    /** Transcoding tracks are kept in the stream's description under "tracks". */
    static synchronized void updateTranscodingTracks(long handle, String streamID,
                                                     List<QNTranscodingLiveStreamingTrack> list, boolean add) {
        Client c = client(handle);
        JSONObject stream = c.streams.get(streamID);
        if (stream == null) {
            if (c.liveListener != null) {
                c.liveListener.onError(streamID, new QNLiveStreamingErrorInfo(
                        QNLiveStreamingErrorInfo.Type.UPDATE, QNErrorCode.ERROR_INVALID_PARAMETER, "stream not started"));
            }
            return;
        }
        JSONObject trackMap = stream.optJSONObject("tracks");
        if (trackMap == null) {
            trackMap = new JSONObject();
        }
        for (QNTranscodingLiveStreamingTrack track : list) {
            JSONObject json = track.toJsonObject();
            if (add) {
                JsonUtils.put(trackMap, track.getTrackID(), json);
            } else {
                trackMap.remove(track.getTrackID());
            }
        }
        JsonUtils.put(stream, "tracks", trackMap);
        if (c.liveListener != null) {
            c.liveListener.onTranscodingTracksUpdated(streamID);
        }
    }

    public static synchronized JSONObject stream(String streamID) {
        Client c = connected();
        return c == null ? null : c.streams.get(streamID);
    }

    /**
     * Each destination room is relayed when its relay token is not empty; rooms left out of an
     * update are stopped.
     */
    static synchronized void relay(long handle, QNMediaRelayConfiguration configuration, QNMediaRelayResultCallback callback) {
        Client c = client(handle);
        Map<String, QNMediaRelayState> states = new LinkedHashMap<>();
        for (String room : c.relays.keySet()) {
            states.put(room, QNMediaRelayState.STOPPED);
        }
        if (configuration != null) {
            for (QNMediaRelayInfo info : configuration.getDestRoomInfoList()) {
                // Any token that is not null or empty counts as valid here, whereas the real SDK
                // has the server check each relay token.
                boolean valid = info.getRelayToken() != null && !info.getRelayToken().isEmpty();
                states.put(info.getRoomName(), valid ? QNMediaRelayState.SUCCESS : QNMediaRelayState.INVALID_TOKEN);
            }
        }
        c.relays.clear();
        for (Map.Entry<String, QNMediaRelayState> e : states.entrySet()) {
            if (e.getValue() == QNMediaRelayState.SUCCESS) {
                c.relays.put(e.getKey(), e.getValue());
            }
            c.listener.onMediaRelayStateChanged(e.getKey(), e.getValue());
        }
        if (callback != null) {
            callback.onResult(states);
        }
    }

    // ---- statistics and network quality ----

    static synchronized Map<String, QNNetworkQuality> networkQuality(long handle) {
        Map<String, QNNetworkQuality> map = new HashMap<>();
        for (RemoteUser u : remoteUsers.values()) {
            if (u.peer != null && u.quality != null) {
                map.put(u.id, u.quality);
            }
        }
        return map;
    }

    static synchronized Map<String, Object> stats(long handle, boolean local, boolean video) {
        Map<String, Object> map = new HashMap<>();
        List<Track> list = new ArrayList<>();
        if (local) {
            list.addAll(client(handle).published);
        } else {
            for (RemoteUser u : remoteUsers.values()) {
                for (Track t : u.tracks) {
                    if (t.subscribed) {
                        list.add(t);
                    }
                }
            }
        }
        for (Track t : list) {
            if (t.video != video) {
                continue;
            }
            int fps = (int) (t.frames * 1000 / Math.max(1, SystemClock.uptimeMillis() - t.createdMs));
            if (local && video) {
                List<QNLocalVideoTrackStats> profiles = new ArrayList<>();
                // Size, frame rate and bitrate come only from the counted frames and bytes, and
                // the last two fields are always 0 here, whereas the real SDK fills them from
                // network measurements.
                profiles.add(new QNLocalVideoTrackStats(t.profile, t.lastWidth, t.lastHeight, fps, t.bitrate(), 0, 0));
                map.put(t.id, profiles);
            } else if (local) {
                map.put(t.id, new QNLocalAudioTrackStats(t.bitrate(), 0, 0));
            } else if (video) {
                map.put(t.id, new QNRemoteVideoTrackStats(t.lastWidth, t.lastHeight, fps, t.bitrate(), 0));
            } else {
                map.put(t.id, new QNRemoteAudioTrackStats(t.bitrate(), 0));
            }
        }
        return map;
    }

    // ---- the far side of the room ----

    public static synchronized void remoteJoin(String userId, String userData) {
        RemoteUser u = new RemoteUser(userId, userData);
        remoteUsers.put(userId, u);
        Client c = connected();
        if (c != null) {
            announce(c, u);
        }
    }

    /** Publishes a remote track and returns its id. */
    public static synchronized String remotePublish(String userId, boolean video, String tag, boolean multiProfile) {
        RemoteUser u = remoteUsers.get(userId);
        Track t = new Track(tag, video, false);
        t.userId = userId;
        t.multiProfile = multiProfile;
        u.tracks.add(t);
        Client c = connected();
        if (c != null) {
            List<Track> list = new ArrayList<>();
            list.add(t);
            addRemoteTracks(c, u, list);
        }
        return t.id;
    }

    public static synchronized void remoteUnpublish(String userId, String trackId) {
        RemoteUser u = remoteUsers.get(userId);
        Track t = track(trackId);
        u.tracks.remove(t);
        Client c = connected();
        if (c != null && t.javaTrack != null) {
            List<RemoteTrackImpl> list = new ArrayList<>();
            list.add((RemoteTrackImpl) t.javaTrack);
            Peers.removed(u.peer, list);
            c.listener.onUserUnpublished(userId, new ArrayList<>(list));
        }
        dropRemoteTrack(t);
        tracks.remove(t.handle);
    }

    public static synchronized void remoteLeave(String userId) {
        RemoteUser u = remoteUsers.get(userId);
        for (Track t : new ArrayList<>(u.tracks)) {
            remoteUnpublish(userId, t.id);
        }
        remoteUsers.remove(userId);
        Client c = connected();
        if (c != null) {
            c.listener.onUserLeft(userId);
            Peers.destroy(u.peer);
        }
    }

    public static synchronized void remoteMessage(String userId, String messageId, String content) {
        Client c = connected();
        if (c != null) {
            c.listener.onMessageReceived(new QNCustomMessage(messageId, userId, content, System.currentTimeMillis()));
        }
    }

    /** A remote mute reaches the track-info listeners of the local copy. */
    public static synchronized void remoteMute(String trackId, boolean muted) {
        Track t = track(trackId);
        t.muted = muted;
        for (Object listener : t.listeners.values()) {
            if (listener instanceof QNTrackInfoChangedListener) {
                ((QNTrackInfoChangedListener) listener).onMuteStateChanged(muted);
            }
        }
    }

    public static synchronized void remoteNetworkQuality(String userId, QNNetworkQuality quality) {
        remoteUsers.get(userId).quality = quality;
        Client c = connected();
        if (c != null && c.qualityListener != null) {
            c.qualityListener.onNetworkQualityNotified(userId, quality);
        }
    }

    /** A subscribed remote video track hands the frame to each of its play targets. */
    public static synchronized void remoteVideoFrame(String trackId, VideoFrame frame) {
        Track t = track(trackId);
        if (!t.subscribed) {
            return;
        }
        t.count(frame.getBuffer().getWidth() * frame.getBuffer().getHeight() * 3 / 2,
                frame.getRotatedWidth(), frame.getRotatedHeight());
        for (Object target : t.playTargets) {
            Tracks.deliverFrame((RemoteVideoTrackImpl) target, frame);
        }
    }

    /**
     * Remote 16-bit PCM of a subscribed track, at the track's volume: it reaches the track's frame
     * listeners and is played out through the audio device.
     */
    public static synchronized void remoteAudio(String trackId, byte[] pcm, int sampleRate, int channels) {
        Track t = track(trackId);
        if (!t.subscribed) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.allocateDirect(pcm.length);
        buffer.put(pcm).rewind();
        if (t.volume != 1) {
            AudioUtils.applyGain(buffer, pcm.length, t.volume);
            buffer.rewind();
        }
        byte[] played = new byte[pcm.length];
        buffer.get(played).rewind();
        t.level = (float) (AudioUtils.measureLevel(played) / 39.11730073691797);
        t.count(pcm.length, 0, 0);
        for (Object listener : t.listeners.values()) {
            if (listener instanceof QNAudioFrameListener) {
                ((QNAudioFrameListener) listener).onAudioFrameAvailable(buffer, pcm.length, 16, sampleRate, channels);
                buffer.rewind();
            }
        }
        QNRTCCore.getAudioRenderer().getAudioDeviceModule().playOut(buffer, pcm.length, 16, sampleRate, channels);
    }

    private static void announce(Client c, RemoteUser u) {
        u.peer = new RemotePeer(u.id, u.data);
        c.listener.onUserJoined(u.id, u.data);
        if (!u.tracks.isEmpty()) {
            addRemoteTracks(c, u, u.tracks);
        }
    }

    private static void addRemoteTracks(Client c, RemoteUser u, List<Track> list) {
        List<RemoteTrackImpl> added = new ArrayList<>();
        for (Track t : list) {
            t.javaTrack = t.video ? new RemoteVideoTrackImpl(t.handle) : new RemoteAudioTrackImpl(t.handle);
            added.add((RemoteTrackImpl) t.javaTrack);
        }
        Peers.added(u.peer, added);
        c.listener.onUserPublished(u.id, new ArrayList<>(added));
        if (c.autoSubscribe) {
            setSubscribed(c.handle, new ArrayList<>(added), true);
        }
    }

    private static void dropRemoteTrack(Track t) {
        if (t.javaTrack != null) {
            ((RemoteTrackImpl) t.javaTrack).destroy();
            t.javaTrack = null;
        }
        t.subscribed = false;
        t.listeners.clear();
        t.playTargets.clear();
    }
}
