// Stand-in for the SDK's native engine: builds and disposes the engine's PeerConnectionFactoryUtils
// through its @CalledByNative members, as the real engine does.
package com.qiniu.droid.rtc.utils;

import com.qiniu.droid.rtc.QNRTCSetting;

public class EngineFactory {
    /** Hardware codecs on: hardware H.264 both ways; off: software H.264 with fallback. */
    public static PeerConnectionFactoryUtils create(QNRTCSetting setting) {
        boolean hw = setting.isHWCodecEnabled();
        RTCSdkConfig config = new RTCSdkConfig(
                hw ? RTCSdkConfig.VideoEncoderType.HardwareH264 : RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback,
                hw ? RTCSdkConfig.VideoDecoderType.HardwareH264 : RTCSdkConfig.VideoDecoderType.SoftwareH264);
        return new PeerConnectionFactoryUtils(config, hw);
    }

    public static long nativeFactory(Object factory) {
        return ((PeerConnectionFactoryUtils) factory).getPeerConnectionFactory();
    }

    public static void dispose(Object factory) {
        if (factory != null) {
            ((PeerConnectionFactoryUtils) factory).dispose();
        }
    }
}
