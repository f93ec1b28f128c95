package com.qiniu.droid.rtc.utils;

import org.webrtc.Logging;

/**
 * Wraps WebRTC Logging at four levels, each with a long and a short method name. Every call logs
 * under the fixed tag QRTCDroid, ignores the tag argument, and prefixes the message with the
 * caller's file, method and line taken from the stack.
 */
public class RtcLog {
    public static void info(String tag, String msg) {
        Logging.i("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void debug(String tag, String msg) {
        Logging.d("QRTCDroid",  getCallerPrefix() + " " + msg);
    }

    public static void warning(String tag, String msg) {
        Logging.w("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void error(String tag, String msg) {
        Logging.e("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void i(String tag, String msg) {
        Logging.i("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void d(String tag, String msg) {
        Logging.d("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void w(String tag, String msg) {
        Logging.w("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    public static void e(String tag, String msg) {
        Logging.e("QRTCDroid", getCallerPrefix() + " " + msg);
    }

    private static String getCallerPrefix() {
        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        String prefix = "PREFIX";
        // The frame at index 4 is used as the caller because the stack-walking frames and the
        // logging wrapper sit below it. Calling getCallerPrefix through an extra or missing
        // wrapper level shifts which frame is reported. A stack of four or fewer frames gives the
        // literal PREFIX.
        if (traceElements.length > 4) {
            prefix = "[" + traceElements[4].getFileName()  + " " + traceElements[4].getMethodName() + ":" + traceElements[4].getLineNumber() + "]";
        }
        return prefix;
    }
}
