/*
 * Runs one whole SDK session as a single JUnit test under Robolectric. It registers a host camera,
 * initialises the core, and creates a microphone track, a camera track and a client. It then
 * joins, publishes, lets a simulated peer join and publish, swaps messages, starts and stops a CDN
 * stream, leaves and deinitialises. The class is its own client and live-streaming listener, and
 * every callback only prints a tagged line. After each step, idle() drains the main looper so that
 * step's queued callbacks print before the next step begins, which makes the output an ordered log
 * of the session.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;

import com.qiniu.droid.rtc.NativeEngine;
import com.qiniu.droid.rtc.QNCameraVideoTrack;
import com.qiniu.droid.rtc.QNCameraVideoTrackConfig;
import com.qiniu.droid.rtc.QNClientEventListener;
import com.qiniu.droid.rtc.QNConnectionDisconnectedInfo;
import com.qiniu.droid.rtc.QNConnectionState;
import com.qiniu.droid.rtc.QNCustomMessage;
import com.qiniu.droid.rtc.QNDirectLiveStreamingConfig;
import com.qiniu.droid.rtc.QNLiveStreamingErrorInfo;
import com.qiniu.droid.rtc.QNLiveStreamingListener;
import com.qiniu.droid.rtc.QNMediaRelayState;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrack;
import com.qiniu.droid.rtc.QNMicrophoneAudioTrackConfig;
import com.qiniu.droid.rtc.QNPublishResultCallback;
import com.qiniu.droid.rtc.QNRTCClient;
import com.qiniu.droid.rtc.QNRTCClientConfig;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNRemoteAudioTrack;
import com.qiniu.droid.rtc.QNRemoteTrack;
import com.qiniu.droid.rtc.QNRemoteVideoTrack;
import com.qiniu.droid.rtc.core.QNRTCCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/**
 * The start: an app that joins a room, publishes its microphone and camera, meets a remote user,
 * exchanges messages, streams to a CDN and leaves. The host's part (the Application, a camera, the
 * main looper and the far side of the room) is played here; everything else is the SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomExample implements QNClientEventListener, QNLiveStreamingListener {
    @Test
    public void run() {
        // Registers camera id 0 as front-facing with Robolectric's camera shadow, which reports
        // only cameras added this way.
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);

        // The lambda is the global event listener; it only prints each audio route change.
        QNRTCCore.init(app, new QNRTCSetting(), device -> print("audio route " + device));
        QNMicrophoneAudioTrack microphone = QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("microphone"));
        QNCameraVideoTrack camera = QNRTCCore.createCameraVideoTrack(new QNCameraVideoTrackConfig("camera"));
        // This instance receives connection, user, publish, subscribe, message and relay events;
        // live-streaming events are attached separately on the next line.
        QNRTCClient client = QNRTCCore.createClient(new QNRTCClientConfig(), this);
        client.setLiveStreamingListener(this);
        client.join(token("demo-app", "demo-room", "alice"));
        idle();

        // Publishes both local tracks in one call; the anonymous callback prints either both track
        // IDs or the error code and message.
        client.publish(new QNPublishResultCallback() {
            @Override
            public void onPublished() {
                print("published " + microphone.getTrackID() + " and " + camera.getTrackID());
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                print("publish failed " + errorCode + " " + errorMessage);
            }
        }, microphone, camera);

        // Plays the far side: a remote user joins with user data, then publishes two tracks tagged
        // microphone and camera, and the idle() after them lets the resulting user and track
        // callbacks print.
        NativeEngine.remoteJoin("bob", "bob's phone");
        NativeEngine.remotePublish("bob", false, "microphone", false);
        NativeEngine.remotePublish("bob", true, "camera", false);
        idle();

        client.sendMessage("m1", "hello bob");
        // Reads back the first message the engine recorded for the remote user, with no idle() in
        // between.
        print("bob received " + NativeEngine.sentMessages.get("bob").get(0).getContent());
        // The reply arrives as onMessageReceived once the following idle() runs.
        NativeEngine.remoteMessage("bob", "m2", "hello alice");
        idle();

        // The stream reuses the two published local tracks; start and stop each get their own
        // idle() so onStarted, onStopped or onError print in order.
        QNDirectLiveStreamingConfig stream = new QNDirectLiveStreamingConfig();
        stream.setStreamID("demo-stream");
        stream.setUrl("rtmp://cdn.example/live/demo-stream");
        stream.setAudioTrack(microphone);
        stream.setVideoTrack(camera);
        client.startLiveStreaming(stream);
        idle();
        client.stopLiveStreaming(stream);
        idle();

        client.leave();
        idle();
        // Deinit comes last, after leave() and its callbacks have been drained.
        QNRTCCore.deinit();
        print("deinit");
    }

    /**
     * Builds "key:sign:" plus the URL-safe Base64 of a small JSON object, e.g. token("a", "r",
     * "u") encodes {"appId":"a","roomName":"r","userId":"u"}; the values are not escaped, so a
     * quote in an ID would break the JSON.
     */
    private static String token(String appId, String roomName, String userId) {
        String json = "{\"appId\":\"" + appId + "\",\"roomName\":\"" + roomName + "\",\"userId\":\"" + userId + "\"}";
        // URL_SAFE swaps + and / for - and _, NO_WRAP drops line breaks and NO_PADDING drops
        // trailing '='; getBytes() uses the platform default charset.
        return "key:sign:" + Base64.encodeToString(json.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Runs every task queued on the main looper, so callbacks posted there by the previous step
     * print now.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String event) {
        System.out.println("[example] " + event);
    }

    @Override
    public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
        // info may be null, so the reason is appended only when it is present.
        print("connection " + state + (info != null ? " " + info.getReason() : ""));
    }

    @Override
    public void onUserJoined(String userId, String userData) {
        print("user joined " + userId + " (" + userData + ")");
    }

    @Override
    public void onUserReconnecting(String userId) {
        print("user reconnecting " + userId);
    }

    @Override
    public void onUserReconnected(String userId) {
        print("user reconnected " + userId);
    }

    @Override
    public void onUserLeft(String userId) {
        print("user left " + userId);
    }

    @Override
    public void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
        // Prints one line per track, so a user publishing two tracks prints two lines.
        for (QNRemoteTrack track : tracks) {
            print("user published " + userId + " " + track.getTag() + " " + track.getTrackID());
        }
    }

    @Override
    public void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
        print("user unpublished " + userId + " " + tracks.size() + " track(s)");
    }

    @Override
    public void onSubscribed(String userId, List<QNRemoteAudioTrack> audioTracks, List<QNRemoteVideoTrack> videoTracks) {
        print("subscribed " + userId + ": " + audioTracks.size() + " audio, " + videoTracks.size() + " video");
    }

    @Override
    public void onMessageReceived(QNCustomMessage message) {
        print("message from " + message.getUserID() + ": " + message.getContent());
    }

    @Override
    public void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
        print("media relay " + roomName + " " + state);
    }

    @Override
    public void onStarted(String streamID) {
        print("live stream started " + streamID);
    }

    @Override
    public void onStopped(String streamID) {
        print("live stream stopped " + streamID);
    }

    @Override
    public void onTranscodingTracksUpdated(String streamID) {
        print("transcoding tracks updated " + streamID);
    }

    @Override
    public void onError(String streamID, QNLiveStreamingErrorInfo error) {
        // Prints only the numeric code; the operation type and message in error are left out.
        print("live stream error " + streamID + " " + error.code);
    }
}
