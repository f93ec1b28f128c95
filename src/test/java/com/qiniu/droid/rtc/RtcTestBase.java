/*
 * Brings the SDK core up against the Robolectric application context, runs it through the main
 * looper, and records client callbacks as strings in events for tests to compare against expected
 * lists. Subclasses call init before creating tracks or clients, and deinitSdk runs after every
 * test to shut the core down and empty NativeEngine.reports, so no state carries into the next
 * test. joinedClient chains createClient, join with a token built by token(), and idle(), so
 * callbacks posted during the join have already run when the client is returned.
 */
package com.qiniu.droid.rtc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import org.robolectric.RuntimeEnvironment;

import com.qiniu.droid.rtc.core.QNRTCCore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the SDK as an app does and stops it after each test; records client events.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class RtcTestBase implements QNClientEventListener {
    protected final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry starts with a one-word kind followed by its values, so a test can compare the
     * whole list in callback order.
     */
    protected final List<String> events = new ArrayList<>();

    protected void init(QNRTCSetting setting) {
        QNRTCCore.init(context, setting, null);
    }

    @After
    public void deinitSdk() {
        QNRTCCore.deinit();
        // Clearing comes after deinit, so reports produced while shutting down are dropped as
        // well.
        NativeEngine.reports.clear();
    }

    protected static void idle() {
        // Robolectric holds tasks posted to the main looper until it is idled, so callbacks such
        // as join results reach events only after this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A token as the room servers issue it: key, signature and base64url JSON. */
    public static String token(String appId, String roomName, String userId) {
        JSONObject json = new JSONObject();
        com.qiniu.droid.rtc.utils.JsonUtils.put(json, "appId", appId);
        com.qiniu.droid.rtc.utils.JsonUtils.put(json, "roomName", roomName);
        com.qiniu.droid.rtc.utils.JsonUtils.put(json, "userId", userId);
        // Only the third colon-separated part carries data: the JSON with appId, roomName and
        // userId, encoded URL-safe on one line with no padding; the first two parts are fixed
        // text.
        return "key:sign:" + Base64.encodeToString(json.toString().getBytes(),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /** Creates a client with this test as its listener and joins it. */
    protected QNRTCClient joinedClient(String userId) {
        QNRTCClient client = QNRTCCore.createClient(new QNRTCClientConfig(), this);
        client.join(token("app", "room", userId));
        idle();
        return client;
    }

    @Override
    public void onConnectionStateChanged(QNConnectionState state, QNConnectionDisconnectedInfo info) {
        // info is null for states without disconnect details, and then only "state " and the state
        // are recorded.
        events.add("state " + state + (info == null ? "" : " " + info.getReason() + " " + info.getErrorCode()));
    }

    @Override
    public void onUserJoined(String userId, String userData) {
        events.add("joined " + userId + " " + userData);
    }

    /**
     * Reconnect callbacks are ignored, so they never appear in events.
     */
    @Override
    public void onUserReconnecting(String userId) {
    }

    @Override
    public void onUserReconnected(String userId) {
    }

    @Override
    public void onUserLeft(String userId) {
        events.add("left " + userId);
    }

    @Override
    public void onUserPublished(String userId, List<QNRemoteTrack> tracks) {
        // Only the track count is kept, e.g. "published bob 2" for two tracks.
        events.add("published " + userId + " " + tracks.size());
    }

    @Override
    public void onUserUnpublished(String userId, List<QNRemoteTrack> tracks) {
        events.add("unpublished " + userId + " " + tracks.size());
    }

    @Override
    public void onSubscribed(String userId, List<QNRemoteAudioTrack> audio, List<QNRemoteVideoTrack> video) {
        events.add("subscribed " + userId + " " + audio.size() + " " + video.size());
    }

    @Override
    public void onMessageReceived(QNCustomMessage message) {
        events.add("message " + message.getUserID() + " " + message.getID() + " " + message.getContent());
    }

    @Override
    public void onMediaRelayStateChanged(String roomName, QNMediaRelayState state) {
        events.add("relay " + roomName + " " + state);
    }
}
