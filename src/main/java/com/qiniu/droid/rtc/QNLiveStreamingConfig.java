/*
 * Holds the stream ID and target URL shared by live-streaming configurations. Native code reads
 * them through the annotated getters, and subclasses read the protected fields directly.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNLiveStreamingConfig {

    /**
     * Protected so subclasses can use it directly, as the direct-stream config does in its hash.
     */
    protected String mStreamID;

    protected String mUrl;

    @CalledByNative
    public String getStreamID() {
        return mStreamID;
    }

    public void setStreamID(String streamID) {
        mStreamID = streamID;
    }

    @CalledByNative
    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
