/*
 * Tests for the client's room life cycle against the NativeEngine double. They cover core init and
 * deinit, join and leave, publishing and subscribing, messages, live streaming, media relay,
 * network quality, stats and client roles. The test class is the client listener, so room
 * callbacks land in the base class's events list, while publish, streaming and role callbacks go
 * to results. Room events are posted to the main looper, so tests call idle() before checking
 * them, and NativeEngine's remote helpers drive other users and record what the client sent.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.ShadowQNRTCNative;
import com.qiniu.droid.rtc.room.RemotePeer;
import com.qiniu.droid.rtc.track.TrackImpl;
import com.qiniu.droid.rtc.utils.EngineFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.webrtc.PeerConnectionFactory;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class RoomTest extends RtcTestBase {
    /**
     * Filled in call order by the publish, live-streaming and role callbacks.
     */
    private final List<String> results = new ArrayList<>();

    private final QNPublishResultCallback publishCallback = new QNPublishResultCallback() {
        @Override
        public void onPublished() {
            results.add("published");
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            results.add("error " + errorCode);
        }
    };

    private QNLiveStreamingListener liveListener(String name) {
        return new QNLiveStreamingListener() {
            @Override
            public void onStarted(String streamID) {
                results.add(name + " started " + streamID);
            }

            @Override
            public void onStopped(String streamID) {
                results.add(name + " stopped " + streamID);
            }

            @Override
            public void onTranscodingTracksUpdated(String streamID) {
                results.add(name + " updated " + streamID);
            }

            @Override
            public void onError(String streamID, QNLiveStreamingErrorInfo error) {
                results.add(name + " error " + streamID + " " + error.type + " " + error.code);
            }
        };
    }

    private QNCustomAudioTrack customAudio() {
        return QNRTCCore.createCustomAudioTrack(new QNCustomAudioTrackConfig("audio"));
    }

    private boolean headsetReceiverRegistered() {
        // True while any registered receiver listens for ACTION_HEADSET_PLUG, as one does after
        // init and none does after deinit.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w :
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_HEADSET_PLUG)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void initIsIgnoredTwiceAndDeinitReleasesEverything() {
        init(new QNRTCSetting().setFieldTrials("First/On/"));
        QNRTCSetting first = NativeEngine.setting;
        // A second init while initialised is ignored, so the first setting and its field trials
        // stay in force.
        init(new QNRTCSetting().setFieldTrials("Second/On/"));
        assertSame(first, NativeEngine.setting);
        assertEquals("On", PeerConnectionFactory.fieldTrialsFindFullName("First"));
        assertEquals("", PeerConnectionFactory.fieldTrialsFindFullName("Second"));
        assertNotNull(QNRTCCore.getAudioRenderer().getAudioDeviceModule());
        // The native factory handle is nonzero while the core is initialised.
        assertTrue(EngineFactory.nativeFactory(ShadowQNRTCNative.factory) != 0);
        assertTrue(headsetReceiverRegistered());

        QNRTCClient client = joinedClient("alice");
        QNSurfaceView view = new QNSurfaceView(context);
        view.init(QNRTCCore.getEglContext(), null);
        QNRTCCore.registerRenderView(view);
        // deinit releases the view registered with the core, the headset receiver, the native
        // factory and the client's connection.
        QNRTCCore.deinit();
        assertFalse(view.isInitialized());
        assertFalse(headsetReceiverRegistered());
        assertNull(ShadowQNRTCNative.factory);
        assertEquals(QNConnectionState.DISCONNECTED, client.getConnectionState());
        // After deinit, track creation gives null until init runs again.
        assertNull(QNRTCCore.createCustomAudioTrack(new QNCustomAudioTrackConfig()));

        // init also accepts a null setting.
        init(null);
        assertNotNull(QNRTCCore.createClient(new QNRTCClientConfig(), this));
    }

    @Test
    public void joinLeaveAndStatesOnMainThread() {
        init(new QNRTCSetting());
        QNRTCClient client = QNRTCCore.createClient(new QNRTCClientConfig(), this);
        // Only one client exists at a time, so a second createClient gives null.
        assertNull(QNRTCCore.createClient(new QNRTCClientConfig(), this));
        client.join("not-a-token");
        client.join(token("app", "room", "alice"));
        // Join results are posted, so nothing is heard before idle(). The bad token ends in
        // DISCONNECTED with 10001 before the good join connects.
        assertTrue(events.isEmpty());
        idle();
        assertEquals(Arrays.asList("state DISCONNECTED ERROR 10001", "state CONNECTING", "state CONNECTED"), events);
        assertEquals(QNConnectionState.CONNECTED, client.getConnectionState());
        client.leave();
        idle();
        // A leave is reported as DISCONNECTED with reason LEAVE and code 0.
        assertEquals("state DISCONNECTED LEAVE 0", events.get(3));

        // Events still queued at deinit are dropped; the destroyed client answers empty defaults.
        client.join(token("app", "room", "alice"));
        QNRTCCore.deinit();
        idle();
        // The CONNECTING and CONNECTED of this join were still queued at deinit and were dropped,
        // so the count stays at four.
        assertEquals(4, events.size());
        assertEquals(QNConnectionState.DISCONNECTED, client.getConnectionState());
        assertTrue(client.getRemoteUsers().isEmpty());
        assertTrue(client.getPublishedTracks().isEmpty());
        assertNull(client.getRemoteUser("bob"));
        assertTrue(client.getLocalAudioTrackStats().isEmpty());
    }

    @Test
    public void publishUnpublishAndDestroyedTracks() throws Exception {
        init(new QNRTCSetting());
        QNCustomAudioTrack audio = customAudio();
        QNCustomVideoTrack video = QNRTCCore.createCustomVideoTrack(new QNCustomVideoTrackConfig("cam"));
        QNRTCClient client = QNRTCCore.createClient(new QNRTCClientConfig(), this);
        client.publish(publishCallback, audio, video);
        // Publishing before join fails inline with ERROR_INVALID_STATE.
        assertEquals("error " + QNErrorCode.ERROR_INVALID_STATE, results.get(0));

        client.join(token("app", "room", "alice"));
        client.publish(publishCallback, audio, video);
        // After join, publish succeeds inline, and the tracks are listed in the order passed.
        assertEquals("published", results.get(1));
        assertEquals(Arrays.asList(audio.getTrackID(), video.getTrackID()), ids(client.getPublishedTracks()));
        // A published track takes the user id of the client that published it.
        assertEquals("alice", video.getUserID());
        client.unpublish(audio);
        assertEquals(Collections.singletonList(video.getTrackID()), ids(client.getPublishedTracks()));

        ((TrackImpl) video).destroy();
        assertTrue(client.getPublishedTracks().isEmpty());
        // rtcManager and localTracks are not public, so they are read by reflection. get(null)
        // works because rtcManager is static.
        Field manager = QNRTCCore.class.getDeclaredField("rtcManager");
        manager.setAccessible(true);
        Field kept = manager.getType().getDeclaredField("localTracks");
        kept.setAccessible(true);
        assertEquals(Collections.singletonList(audio), kept.get(manager.get(null)));
    }

    private static List<String> ids(List<? extends QNTrack> tracks) {
        List<String> ids = new ArrayList<>();
        for (QNTrack track : tracks) {
            ids.add(track.getTrackID());
        }
        return ids;
    }

    @Test
    public void remoteUsersSubscriptionAndTrackInfo() {
        init(new QNRTCSetting());
        NativeEngine.remoteJoin("bob", "hi");
        // Bob joins and publishes audio before alice. Her join then reports him, his track and the
        // auto-subscription, all on the looper.
        String bobAudio = NativeEngine.remotePublish("bob", false, "mic", false);
        QNRTCClient client = joinedClient("alice");
        assertEquals(Arrays.asList("state CONNECTING", "state CONNECTED", "joined bob hi",
                "published bob 1", "subscribed bob 1 0"), events);
        QNRemoteUser bob = client.getRemoteUser("bob");
        assertEquals("hi", bob.getUserData());
        assertTrue(bob.getAudioTracks().get(0).isSubscribed());

        // With auto-subscribe off, the new video track is listed but left unsubscribed until
        // subscribe() is called.
        client.setAutoSubscribe(false);
        String bobVideo = NativeEngine.remotePublish("bob", true, "cam", false);
        idle();
        QNRemoteVideoTrack video = bob.getVideoTracks().get(0);
        assertEquals(bobVideo, video.getTrackID());
        assertFalse(video.isSubscribed());
        client.subscribe(video);
        // subscribe and unsubscribe change isSubscribed at once, before any idle().
        assertTrue(video.isSubscribed());
        client.unsubscribe(video);
        assertFalse(video.isSubscribed());
        idle();
        assertEquals("subscribed bob 0 1", events.get(events.size() - 1));

        List<Boolean> mutes = new ArrayList<>();
        QNRemoteAudioTrack audio = bob.getAudioTracks().get(0);
        audio.setTrackInfoChangedListener(new QNTrackInfoChangedListener() {
            @Override
            public void onMuteStateChanged(boolean muted) {
                mutes.add(muted);
            }
        });
        NativeEngine.remoteMute(bobAudio, true);
        // A remote mute reaches the track's listener only when the looper runs.
        assertTrue(mutes.isEmpty());
        idle();
        assertEquals(Collections.singletonList(true), mutes);
        assertTrue(audio.isMuted());

        NativeEngine.remoteLeave("bob");
        idle();
        // Bob's leave unpublishes each of his two tracks before the left event, and empties his
        // track lists and the room's remote users.
        assertEquals(Arrays.asList("unpublished bob 1", "unpublished bob 1", "left bob"),
                events.subList(events.size() - 3, events.size()));
        assertTrue(bob.getAudioTracks().isEmpty());
        assertTrue(client.getRemoteUsers().isEmpty());
    }

    @Test
    public void remotePeerEquality() {
        // Equality and hashCode go by user id alone, and the second field is ignored.
        assertEquals(new RemotePeer("bob", null), new RemotePeer("bob", "x"));
        assertEquals(new RemotePeer("bob", null).hashCode(), new RemotePeer("bob", "x").hashCode());
        RemotePeer nobody = new RemotePeer(null, null);
        assertFalse(nobody.equals(nobody));
    }

    @Test
    public void messagesBothWays() {
        init(new QNRTCSetting());
        NativeEngine.remoteJoin("bob", null);
        NativeEngine.remoteJoin("carol", null);
        QNRTCClient client = joinedClient("alice");
        client.sendMessage("m1", "to all");
        client.sendMessage(Collections.singletonList("carol"), "m2", "to carol");
        // A message with no user list goes to every remote user. Carol's list holds both messages,
        // the targeted one second, stamped with sender alice.
        assertEquals(1, NativeEngine.sentMessages.get("bob").size());
        assertEquals("m2", NativeEngine.sentMessages.get("carol").get(1).getID());
        assertEquals("alice", NativeEngine.sentMessages.get("carol").get(1).getUserID());

        NativeEngine.remoteMessage("bob", "m3", "hello");
        idle();
        // Incoming messages are delivered on the looper.
        assertEquals("message bob m3 hello", events.get(events.size() - 1));
    }

    @Test
    public void liveStreamingDirectAndTranscoding() throws Exception {
        init(new QNRTCSetting());
        QNCustomAudioTrack audio = customAudio();
        QNRTCClient client = joinedClient("alice");
        QNDirectLiveStreamingConfig direct = new QNDirectLiveStreamingConfig();
        direct.setStreamID("s1");
        direct.setUrl("rtmp://cdn.example/live/s1");
        // Argument errors reach no one before a listener is set.
        client.startLiveStreaming(direct);
        client.setLiveStreamingListener(liveListener("a"));
        client.startLiveStreaming(direct);
        // A null config fails with an empty stream id.
        client.startLiveStreaming((QNDirectLiveStreamingConfig) null);
        direct.setAudioTrack(audio);
        client.startLiveStreaming(direct);
        assertTrue(results.isEmpty());
        idle();
        // Starts fail with 10053 until an audio track is set, and the failure before any listener
        // was set is never heard.
        assertEquals(Arrays.asList("a error s1 START 10053", "a error  START 10053", "a started s1"), results);
        // The engine receives the config exactly as its JSON form.
        assertEquals(direct.toJsonObject().toString(), NativeEngine.stream("s1").toString());
        assertEquals(audio.getTrackID(), NativeEngine.stream("s1").getJSONArray("tracks").getJSONObject(0).getString("trackid"));

        // The listener can be swapped, and a null one drops events.
        client.setLiveStreamingListener(liveListener("b"));
        client.stopLiveStreaming(direct);
        QNTranscodingLiveStreamingConfig transcoding = new QNTranscodingLiveStreamingConfig();
        transcoding.setStreamID("s2");
        client.startLiveStreaming(transcoding);
        QNTranscodingLiveStreamingTrack track = new QNTranscodingLiveStreamingTrack();
        track.setTrackID(audio.getTrackID());
        client.setTranscodingLiveStreamingTracks("s2", Collections.singletonList(track));
        // An empty track list is refused with an UPDATE error.
        client.setTranscodingLiveStreamingTracks("s2", new ArrayList<>());
        idle();
        assertEquals(Arrays.asList("b stopped s1", "b started s2", "b updated s2", "b error s2 UPDATE 10053"),
                results.subList(3, 7));
        JSONObject json = NativeEngine.stream("s2").getJSONObject("tracks").getJSONObject(audio.getTrackID());
        assertEquals(track.toJsonObject().toString(), json.toString());
        // The track had no stretch mode set, and its JSON carries aspectFill.
        assertEquals("aspectFill", json.getString("stretchMode"));

        client.setLiveStreamingListener(null);
        client.stopLiveStreaming(transcoding);
        idle();
        // With no listener the stop is not heard, yet the engine still drops the stream.
        assertEquals(7, results.size());
        assertNull(NativeEngine.stream("s2"));
    }

    @Test
    public void mediaRelayStatesPerRoom() {
        init(new QNRTCSetting());
        QNRTCClient client = joinedClient("alice");
        List<Map<String, QNMediaRelayState>> states = new ArrayList<>();
        QNMediaRelayResultCallback callback = new QNMediaRelayResultCallback() {
            @Override
            public void onResult(Map<String, QNMediaRelayState> stateMap) {
                states.add(stateMap);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        // The source is this room. r2's empty token comes back as INVALID_TOKEN.
        QNMediaRelayConfiguration config = new QNMediaRelayConfiguration(new QNMediaRelayInfo("room", "t0"));
        config.addDestRoomInfo(new QNMediaRelayInfo("r1", "t1"));
        config.addDestRoomInfo(new QNMediaRelayInfo("r2", ""));
        client.startMediaRelay(config, callback);
        // The result callback runs inline, before any idle().
        assertEquals("{r1=SUCCESS, r2=INVALID_TOKEN}", states.get(0).toString());
        config.removeDestRoomInfo(config.getDestRoomInfoList().get(0));
        config.addDestRoomInfo(new QNMediaRelayInfo("r3", "t3"));
        client.updateMediaRelay(config, callback);
        // After the update, the removed r1 is STOPPED, the new r3 succeeds, and r2 keeps
        // INVALID_TOKEN.
        assertEquals("{r1=STOPPED, r2=INVALID_TOKEN, r3=SUCCESS}", states.get(1).toString());
        client.stopMediaRelay(callback);
        // Stopping lists only the room that was still relaying.
        assertEquals("{r3=STOPPED}", states.get(2).toString());
        idle();
        // Per-room relay states also reach the client listener on the looper, ending with STOPPED.
        assertTrue(events.contains("relay r3 SUCCESS"));
        assertEquals("relay r3 STOPPED", events.get(events.size() - 1));
    }

    @Test
    public void networkQualityAndStats() {
        init(new QNRTCSetting());
        QNCustomAudioTrack audio = customAudio();
        NativeEngine.remoteJoin("bob", null);
        String bobVideo = NativeEngine.remotePublish("bob", true, "cam", false);
        QNRTCClient client = joinedClient("alice");
        client.publish(audio);
        List<String> heard = new ArrayList<>();
        client.setNetworkQualityListener((user, quality) -> heard.add("1 " + user + " " + quality.uplinkNetworkGrade));
        NativeEngine.remoteNetworkQuality("bob", new QNNetworkQuality(3, 4));
        client.setNetworkQualityListener((user, quality) -> heard.add("2 " + user + " " + quality.uplinkNetworkGrade));
        NativeEngine.remoteNetworkQuality("bob", new QNNetworkQuality(5, 4));
        // Replacing the listener sends later reports only to the new one. With null none are
        // heard, but the latest quality is still stored.
        client.setNetworkQualityListener(null);
        NativeEngine.remoteNetworkQuality("bob", new QNNetworkQuality(1, 1));
        assertEquals(Arrays.asList("1 bob 3", "2 bob 5"), heard);
        assertEquals(1, client.getUserNetworkQuality().get("bob").uplinkNetworkGrade);

        QNAudioFormat format = QNRTCCore.getAudioRenderer().getAudioFormat();
        // This is 10 ms of audio: sample rate / 100 frames × channels × 2 bytes. For 48 000 Hz
        // stereo, that is 480 × 2 × 2 = 1920 bytes.
        int size = format.getSampleRate() / 100 * format.getChannels() * 2;
        for (int i = 0; i < 10; i++) {
            audio.pushAudioFrame(new QNAudioFrame(ByteBuffer.allocateDirect(size), size, format));
        }
        NativeEngine.remoteVideoFrame(bobVideo, new org.webrtc.VideoFrame(
                new org.webrtc.NV21Buffer(new byte[320 * 240 * 3 / 2], 320, 240, null), 90, 1));
        // All ten frames reached the engine's record of the track.
        assertEquals(10 * size, NativeEngine.track(audio.getTrackID()).bytes);
        assertTrue(client.getLocalAudioTrackStats().get(audio.getTrackID()).uplinkBitrate > 0);
        QNRemoteVideoTrackStats stats = client.getRemoteVideoTrackStats().get(bobVideo);
        // The 320×240 frame carries rotation 90, and the stats report its width as 240.
        assertEquals(240, stats.width);
        assertTrue(stats.downlinkBitrate > 0);
        // Stats maps hold only tracks that exist, and there is no remote audio or local video
        // here.
        assertTrue(client.getRemoteAudioTrackStats().isEmpty());
        assertTrue(client.getLocalVideoTrackStats().isEmpty());
    }

    @Test
    public void clientRoleNeedsLiveMode() {
        init(new QNRTCSetting());
        QNClientRoleResultCallback callback = new QNClientRoleResultCallback() {
            @Override
            public void onResult(QNClientRole newRole) {
                results.add("role " + newRole);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                results.add("error " + errorCode);
            }
        };
        QNRTCClient rtc = QNRTCCore.createClient(new QNRTCClientConfig(), this);
        // An RTC-mode client cannot change role, and the callback gets ERROR_INVALID_CLIENT_MODE
        // inline.
        rtc.setClientRole(QNClientRole.AUDIENCE, callback);
        // Only one client can exist, so the core is restarted to create the LIVE one.
        QNRTCCore.deinit();
        init(new QNRTCSetting());
        QNRTCClient live = QNRTCCore.createClient(new QNRTCClientConfig(QNClientMode.LIVE, QNClientRole.BROADCASTER), this);
        live.setClientRole(QNClientRole.AUDIENCE, callback);
        assertEquals(Arrays.asList("error " + QNErrorCode.ERROR_INVALID_CLIENT_MODE, "role AUDIENCE"), results);
    }
}
