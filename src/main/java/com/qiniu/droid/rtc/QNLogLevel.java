package com.qiniu.droid.rtc;

/**
 * 日志等级。Order mirrors org.webrtc.Logging.Severity, which is indexed by ordinal.
 */
public enum QNLogLevel {
    /**
     * 输出所有日志
     */
    VERBOSE,
    /**
     * 输出 INFO 及以上日志
     */
    INFO,
    /**
     * 输出 WARNING 及以上日志
     */
    WARNING,
    /**
     * 只输出 ERROR 日志
     */
    ERROR,
    /**
     * 不输出日志
     */
    NONE
}
