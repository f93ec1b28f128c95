/*
 * Describes a direct live stream that pushes the local audio and video tracks to the inherited
 * URL. toJsonObject turns the stream ID, a derived publish URL and the IDs of whichever tracks are
 * set into a JSON object. Native code reads the tracks through the annotated getters.
 */
package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.HashUtil;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.CalledByNative;

public class QNDirectLiveStreamingConfig extends QNLiveStreamingConfig {

    private static final String TAG = "QNDirectLiveStreamingConfig";

    private QNLocalVideoTrack mVideoTrack;

    private QNLocalAudioTrack mAudioTrack;

    /**
     * Starts true and is never reassigned in this class, so the published URL always carries
     * internal=true.
     */
    private boolean mInternalForward = true;

    @CalledByNative
    public QNLocalVideoTrack getVideoTrack() {
        return mVideoTrack;
    }

    public void setVideoTrack(QNLocalVideoTrack track) {
        mVideoTrack = track;
    }

    @CalledByNative
    public QNLocalAudioTrack getAudioTrack() {
        return mAudioTrack;
    }

    public void setAudioTrack(QNLocalAudioTrack track) {
        mAudioTrack = track;
    }

    private String getPublishUrlInternal() {
        String internalKey = getUrl().contains("?") ? "&internal=" : "?internal=";
        return getUrl() + internalKey + mInternalForward;
    }

    @Override
    public int hashCode() {
        int result = 23;
        result = HashUtil.deepHash(result, mStreamID);
        result = HashUtil.deepHash(result, mUrl);
        return result;
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        JsonUtils.put(json, "id", getStreamID());
        JsonUtils.put(json, "publishUrl", getPublishUrlInternal());
        // True only when an audio track is set and no video track is set. No tracks at all, or
        // video alone, gives false.
        boolean isAudioOnly = getAudioTrack() != null && getVideoTrack() == null;
        JsonUtils.put(json, "audioOnly", isAudioOnly);
        // The "tracks" key is omitted entirely when neither track is set. Otherwise the audio
        // entry, if any, always comes before the video entry.
        if (mAudioTrack != null || mVideoTrack != null) {
            JSONArray tracks = new JSONArray();
            if (mAudioTrack != null) {
                JSONObject track = new JSONObject();
                JsonUtils.put(track, "trackid", mAudioTrack.getTrackID());
                tracks.put(track);
            }
            if (mVideoTrack != null) {
                JSONObject track = new JSONObject();
                JsonUtils.put(track, "trackid", mVideoTrack.getTrackID());
                tracks.put(track);
            }
            JsonUtils.put(json, "tracks", tracks);
        }
        RtcLog.info(TAG, "QNDirectLiveStreamingConfig json : " + json.toString());
        return json;
    }
}
