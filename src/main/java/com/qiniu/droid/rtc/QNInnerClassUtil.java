/*
 * Static pass-throughs, each calling exactly one constructor or destroy(), so callers outside this
 * package can build clients from a native handle and create mixers.
 */
package com.qiniu.droid.rtc;

/**
 * Gives the core and track packages access to package-private and protected constructors of this
 * package.
 */
public class QNInnerClassUtil {

    public static QNRTCClient innerCreateRTCClient(long nativeClient) {
        return new QNRTCClient(nativeClient);
    }

    public static void innerDestroyClient(QNRTCClient client) {
        client.destroy();
    }

    public static QNAudioMixer innerCreateAudioMixer(String musicFile, QNAudioMixerListener listener) {
        return new QNAudioMixer(musicFile, listener);
    }
}
