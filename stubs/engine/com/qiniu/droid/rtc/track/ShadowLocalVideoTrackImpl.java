// Stand-in for the SDK's native engine: LocalVideoTrackImpl's SEI native keeps what was sent.
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.NativeEngine;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.UUID;

@Implements(LocalVideoTrackImpl.class)
public class ShadowLocalVideoTrackImpl {
    /** Kept as "uuid|distance|sei", the 16 UUID bytes read as a UUID; no UUID shows as "-". */
    @Implementation
    protected static void nativeSendSEI(long track, String sei, byte[] uuid, int distance) {
        ByteBuffer bytes = uuid == null ? null : ByteBuffer.wrap(uuid);
        String id = bytes == null ? "-" : new UUID(bytes.getLong(), bytes.getLong()).toString();
        NativeEngine.track(track).seis.add(id + "|" + distance + "|" + sei);
    }
}
