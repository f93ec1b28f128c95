/*
 * Pairs a room name with the relay token for that room, both fixed at construction. Native code
 * reads them through the annotated getters when building a relay.
 */
package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

// relay start
public class QNMediaRelayInfo {
    private final String mRoomName;
    private final String mRelayToken;

    /**
     * Both values are stored as given, with no null check, and cannot be changed afterward.
     */
    public QNMediaRelayInfo(String roomName, String relayToken) {
        mRoomName = roomName;
        mRelayToken = relayToken;
    }

    @CalledByNative
    public String getRoomName() {
        return mRoomName;
    }

    @CalledByNative
    public String getRelayToken() {
        return mRelayToken;
    }
}
//relay stop
