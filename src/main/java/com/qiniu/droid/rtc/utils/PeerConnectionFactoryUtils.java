/*
 * Creates and owns a WebRTC PeerConnectionFactory for native code, picking the video encoder and
 * decoder factories from an RTCSdkConfig. The static initializeWebRtc sets up global WebRTC
 * options, field trials and logging from a QNRTCSetting; this global setup is meant to run before
 * a factory is built. Native code then constructs the object, fetches the native factory handle
 * through getPeerConnectionFactory, and releases it with dispose, after which the handle reads as
 * 0.
 */
package com.qiniu.droid.rtc.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.core.QNRTCCore;

import org.webrtc.CalledByNative;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.Loggable;
import org.webrtc.Logging;
import org.webrtc.MediaCodecVideoEncoder;
import org.webrtc.PeerConnectionFactory;

public class PeerConnectionFactoryUtils {
    private PeerConnectionFactory factory;

    @CalledByNative
    PeerConnectionFactoryUtils(RTCSdkConfig sdkConfig, boolean hwEncoderEnabled) {
        PeerConnectionFactory.Options options = null;
        PeerConnectionFactory.Builder builder = PeerConnectionFactory.builder();

        RtcLog.info("PeerConnectionFactoryUtils", "config encoder: " + sdkConfig.encoderType
                + ", decoder: " + sdkConfig.decoderType
                + ", settingHwEnabled:" + hwEncoderEnabled);

        // Encoder selection: Invalid uses the hwEncoderEnabled setting to decide the last flag
        // (true when hardware is disabled). HardwareH264 passes false and SoftwareH264WithFallback
        // passes true. SoftwareH264 sets no encoder factory, leaving the builder's default.
        if (sdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.Invalid) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(QNRTCCore.getEglContext(), false, true, !hwEncoderEnabled));
        } else if (sdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.HardwareH264
                || sdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback) {
            builder.setVideoEncoderFactory(new DefaultVideoEncoderFactory(QNRTCCore.getEglContext(), false, true, (sdkConfig.encoderType == RTCSdkConfig.VideoEncoderType.SoftwareH264WithFallback)));
        }

        // A decoder factory is set only for Invalid or HardwareH264; for SoftwareH264 the
        // builder's default applies.
        if (sdkConfig.decoderType == RTCSdkConfig.VideoDecoderType.Invalid || sdkConfig.decoderType == RTCSdkConfig.VideoDecoderType.HardwareH264) {
            builder.setVideoDecoderFactory(new DefaultVideoDecoderFactory(QNRTCCore.getEglContext()));
        }
        builder.setOptions(options);
        // The audio device module comes from the shared audio renderer, so that object must
        // already exist when the factory is built.
        builder.setAudioDeviceModule(QNRTCCore.getAudioRenderer().getAudioDeviceModule());
        factory = builder.createPeerConnectionFactory();

        RtcLog.info("PeerConnectionFactoryUtils", "Peer connection factory created.");
    }

    @CalledByNative
    long getPeerConnectionFactory() {
        // Returns 0 when no factory exists, such as after dispose has cleared it.
        return factory != null ? factory.getNativeOwnedFactoryAndThreads() : 0;
    }

    public static void initializeWebRtc(Context context, Loggable injectLogger, QNRTCSetting qnrtcSetting) {
        String fieldTrials = "";
        // Each trial is written as Name/Group/ with a trailing slash, so entries can simply be
        // concatenated into one string.
        fieldTrials = fieldTrials + "VideoFrameEmit/Enabled/";
        fieldTrials = fieldTrials + "WebRTC-SpsPpsIdrIsH264Keyframe/Enabled/";

        // 音频处理模块开关
        fieldTrials = fieldTrials + "QNRTC-DisableApmMultiBand/Enabled/";
        if (qnrtcSetting.isMaintainResolution()) {
            fieldTrials = fieldTrials + "WebRTC-Video-MaintainResolutionDegradation/Enabled/";
        }
        // 编码器码率控制方式
        if (qnrtcSetting.isEncoderQualityMode()) {
            RtcLog.info("PeerConnectionFactoryUtils", "Encoder Quality mode");
            fieldTrials = fieldTrials + "QNRTC-Encoder-RC-QUALITY-MODE/Enabled/";
            MediaCodecVideoEncoder.setEncodeQualityMode();
        }

        if (qnrtcSetting.isAEC3Enabled()) {
            fieldTrials = fieldTrials + "WebRTC-Aec3Enable/Enabled/";
        }

        // When the hardware codec is enabled, exactly one of the two alignment trials is added,
        // chosen by Assertions.requiresAlignment32. With the hardware codec disabled, neither is
        // added.
        if (qnrtcSetting.isHWCodecEnabled() && !Assertions.requiresAlignment32()) {
            fieldTrials = fieldTrials + "QNRTC-ForceSimulcastALignment16/Enabled/";
        }

        if (qnrtcSetting.isHWCodecEnabled() && Assertions.requiresAlignment32()) {
            fieldTrials = fieldTrials + "QNRTC-ForceSimulcastALignment32/Enabled/";
        }

        fieldTrials = fieldTrials + "WebRTC-AudioRedEnabled/Enabled/";
        fieldTrials = fieldTrials + "WebRTC-RSFEC-01-Advertised/Enabled/WebRTC-RSFEC-01/Enabled/";

        // Trials from the setting are appended last, after the built-in ones.
        if (!TextUtils.isEmpty(qnrtcSetting.getFieldTrials())) {
            fieldTrials += qnrtcSetting.getFieldTrials();
        }

        PeerConnectionFactory.InitializationOptions.Builder initOptions = PeerConnectionFactory.InitializationOptions.builder(context)
                .setInjectableLogger(injectLogger,
                        qnrtcSetting.getLogLevel() != null ? Logging.Severity.values()[qnrtcSetting.getLogLevel().ordinal()] : Logging.Severity.LS_NONE)
                .setEnableInternalTracer(false).setFieldTrials(fieldTrials);
        PeerConnectionFactory.initialize(initOptions.createInitializationOptions());

        // Without an injected logger, logs go to debug output at the same mapped severity. With no
        // level set, nothing is enabled.
        if (null == injectLogger && null != qnrtcSetting.getLogLevel()) {
            enableDebugLogging(Logging.Severity.values()[qnrtcSetting.getLogLevel().ordinal()]);
        }
    }

    private static void enableDebugLogging(Logging.Severity severity) {
        Logging.enableLogToDebugOutput(severity);
    }

    @CalledByNative
    void dispose() {
        PeerConnectionFactory.stopInternalTracingCapture();
        PeerConnectionFactory.shutdownInternalTracer();
        if (null != factory) {
            factory.dispose();
            // Clearing the field makes a repeated dispose skip factory.dispose, and
            // getPeerConnectionFactory then returns 0.
            factory = null;
        }
    }
}
