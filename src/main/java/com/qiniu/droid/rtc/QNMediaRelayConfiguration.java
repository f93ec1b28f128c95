/*
 * Describes a media relay as one source room and a list of destination rooms that native code
 * reads through the annotated getters. The source is required at construction, and destinations
 * are added or removed one at a time before the configuration is handed over.
 */
package com.qiniu.droid.rtc;

import java.util.ArrayList;
import java.util.List;

import org.webrtc.CalledByNative;

// relay start
public class QNMediaRelayConfiguration {
    private QNMediaRelayInfo mSourceInfo;
    /**
     * Final and created once, so adds and removes change this same list.
     */
    private final List<QNMediaRelayInfo> mDestinationInfoList;

    public QNMediaRelayConfiguration(QNMediaRelayInfo srcRoomInfo) {
        // Fails fast with an unchecked exception when no source is supplied. The destination list
        // starts empty.
        if (srcRoomInfo == null) {
            throw new RuntimeException("SourceInfo must not be null !!!");
        }
        mSourceInfo = srcRoomInfo;
        mDestinationInfoList = new ArrayList<>();
    }

    @CalledByNative
    public QNMediaRelayInfo getSrcRoomInfo() {
        return mSourceInfo;
    }

    public void setSrcRoomInfo(QNMediaRelayInfo srcRoomInfo) {
        this.mSourceInfo = srcRoomInfo;
    }

    public void addDestRoomInfo(QNMediaRelayInfo destRoomInfo) {
        // Duplicates are kept. Adding the same info twice lists it twice.
        mDestinationInfoList.add(destRoomInfo);
    }

    public void removeDestRoomInfo(QNMediaRelayInfo destRoomInfo) {
        // Removes only the first matching entry. Matching uses equals, which QNMediaRelayInfo as
        // shown does not override, so only the same instance matches.
        mDestinationInfoList.remove(destRoomInfo);
    }

    @CalledByNative
    public List<QNMediaRelayInfo> getDestRoomInfoList() {
        // Returns the live list, not a copy, so a caller's changes to it change this
        // configuration.
        return mDestinationInfoList;
    }
}
//relay stop
