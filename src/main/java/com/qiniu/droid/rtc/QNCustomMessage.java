/*
 * Holds one custom message as four values: an ID, a user ID, a text content and a numeric
 * timestamp. Native code builds it through the constructor. Every field can then be read or
 * replaced through its getter and setter pair.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

public class QNCustomMessage {
    private String mID;
    private String mUserID;
    private String mContent;
    private long mTimestamp;

    /**
     * Called from native code. The four values are stored as given, with no null or range checks,
     * so any of them may be null or zero.
     */
    @CalledByNative
    public QNCustomMessage(String id, String userID, String content, long timestamp) {
        mID = id;
        mUserID = userID;
        mContent = content;
        mTimestamp = timestamp;
    }

    public String getID() {
        return mID;
    }

    public void setID(String ID) {
        mID = ID;
    }

    public String getUserID() {
        return mUserID;
    }

    public void setUserID(String userID) {
        mUserID = userID;
    }

    public String getContent() {
        return mContent;
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * The timestamp is passed through unchanged, and this class does not define its unit.
     */
    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }
}
