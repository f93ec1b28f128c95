package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 推荐的各项参数说明
 */
public class QNRTCSetting {
    private static final String TAG = "QNRTCSetting";

    /**
     * By default H.264 hardware encoding and decoding are off.
     */
    private boolean mHWCodecEnabled = false;// 禁用 H.264 硬解硬编
    private boolean mMaintainResolution = false;
    /**
     * Stays null until setFieldTrials is called, and toString prints it as 'null'.
     */
    private String mFieldTrials;
    /**
     * The default is UDP only. Switch to FORCE_TCP or PREFER_UDP where UDP may be blocked.
     */
    private TransportPolicy mTransportPolicy = TransportPolicy.FORCE_UDP;
    private boolean mEncoderQualityMode = false;
    private boolean mIsAEC3Enabled = true;
    private boolean mDefaultAudioRouteToSpeakerphone = true;
    /**
     * Defaults here are AEC3 on, speakerphone output on, and INFO native logging.
     */
    private QNLogLevel mLogLevel = QNLogLevel.INFO;

    /**
     * 用于 WebRTC 初始化信道
     */
    public enum TransportPolicy {
        /**
         * 仅使用 UDP；
         */
        FORCE_UDP,
        /**
         * 仅使用 TCP；
         */
        FORCE_TCP,
        /**
         * 优先使用 UDP；
         */
        PREFER_UDP
    }

    /**
     * 设置是否启用 H.264 硬编硬解
     *
     * @param enabled true：开启；false：禁用
     * @return QNRTCSetting
     */
    public QNRTCSetting setHWCodecEnabled(boolean enabled) {
        // Setters store values without validation, including null for the enum and string fields.
        // They return this so calls can be chained, for example new
        // QNRTCSetting().setHWCodecEnabled(true).setLogLevel(level).
        this.mHWCodecEnabled = enabled;
        return this;
    }

    /**
     * 是否维持最初的分辨率
     *
     * @return mMaintainResolution 为 true 时维持最初分辨率
     */
    @CalledByNative
    public boolean isMaintainResolution() {
        return mMaintainResolution;
    }

    /**
     * 视频分辨率是否需要维持初始值
     *
     * @param maintainResolution 是否维持分辨率
     * @return QNRTCSetting
     */
    public QNRTCSetting setMaintainResolution(boolean maintainResolution) {
        this.mMaintainResolution = maintainResolution;
        return this;
    }

    /**
     * 是否开启 H.264 硬解硬编
     *
     * @return mHWCodecEnabled H.264 硬编硬解状态
     */
    @CalledByNative
    public boolean isHWCodecEnabled() {
        return mHWCodecEnabled;
    }

    /**
     * 获取 FieldTrials 字段值
     *
     * @return FieldTrials
     */
    public String getFieldTrials() {
        return mFieldTrials;
    }

    /**
     * 用于设置 WebRTC 底层的一些参数
     *
     * @param fieldTrials @{@link String}
     * @return QNRTCSetting
     */
    public QNRTCSetting setFieldTrials(String fieldTrials) {
        this.mFieldTrials = fieldTrials;
        return this;
    }

    /**
     * 获取信道策略
     *
     * @return transportPolicy
     */
    @CalledByNative
    public TransportPolicy getTransportPolicy() {
        return mTransportPolicy;
    }

    /**
     * 设置初始化 WebRTC 时的信道，默认为 {@link TransportPolicy#FORCE_UDP}，即仅使用 UDP
     *
     * @param transportPolicy 信道
     * @return QNRTCSetting
     * @see TransportPolicy
     */
    public QNRTCSetting setTransportPolicy(TransportPolicy transportPolicy) {
        this.mTransportPolicy = transportPolicy;
        return this;
    }

    /**
     * 是否为编码质量优先模式
     *
     * @return true：质量优于实时性
     */
    @CalledByNative
    public boolean isEncoderQualityMode() {
        return mEncoderQualityMode;
    }

    /**
     * 是否设置为编码质量优先模式，默认为 false
     *
     * @param encoderQualityMode true：质量优于实时性
     * @return QNRTCSetting
     */
    public QNRTCSetting setEncoderQualityMode(boolean encoderQualityMode) {
        this.mEncoderQualityMode = encoderQualityMode;
        return this;
    }

    /**
     * 是否开启 AEC3 回声抑制算法，默认开启
     *
     * @return true：开启
     */
    @CalledByNative
    public boolean isAEC3Enabled() {
        return mIsAEC3Enabled;
    }

    /**
     * 设置 AEC3 回声抑制算法，默认开启
     *
     * @param enable true：开启
     * @return QNRTCSetting
     */
    public QNRTCSetting setAEC3Enabled(boolean enable) {
        this.mIsAEC3Enabled = enable;
        return this;
    }

    /**
     * 获取默认音频输出方式是否为 Speakerphone
     *
     * @return true：音频默认输出方式是 Speakerphone
     */
    @CalledByNative
    public boolean isDefaultAudioRouteToSpeakerphone() {
        return mDefaultAudioRouteToSpeakerphone;
    }

    /**
     * 设置默认音频输出方式是否为 Speakerphone，默认为 true
     *
     * @param defaultAudioRouteToSpeakerphone 默认音频路由是否为Speakerphone
     * @return QNRTCSetting
     */
    public QNRTCSetting setDefaultAudioRouteToSpeakerphone(boolean defaultAudioRouteToSpeakerphone) {
        this.mDefaultAudioRouteToSpeakerphone = defaultAudioRouteToSpeakerphone;
        return this;
    }

    /**
     * 获取 Native 日志输出级别
     *
     * @return logLevel
     */
    @CalledByNative
    public QNLogLevel getLogLevel() {
        return mLogLevel;
    }

    /**
     * 设置 Native 日志输出级别，默认为 INFO
     *
     * @param logLevel Native 日志输出级别
     * @return QNRTCSetting
     */
    public QNRTCSetting setLogLevel(QNLogLevel logLevel) {
        this.mLogLevel = logLevel;
        return this;
    }


    /**
     * Lists every setting, in the same order as the fields, for logging.
     */
    @Override
    public String toString() {
        return "QNRTCSetting{" +
                "HWCodecEnabled=" + mHWCodecEnabled +
                ", MaintainResolution=" + mMaintainResolution +
                ", FieldTrials='" + mFieldTrials + '\'' +
                ", TransportPolicy=" + mTransportPolicy +
                ", EncoderQualityMode=" + mEncoderQualityMode +
                ", Aec3Enabled=" + mIsAEC3Enabled +
                ", DefaultAudioRouteToSpeakerphone=" + mDefaultAudioRouteToSpeakerphone +
                ", LogLevel=" + mLogLevel +
                '}';
    }
}
