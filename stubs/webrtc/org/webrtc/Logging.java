// Stand-in for the WebRTC fork used by the SDK: routes log lines to the injected Loggable or to logcat.
package org.webrtc;

import android.util.Log;

public class Logging {
    public enum Severity { LS_VERBOSE, LS_INFO, LS_WARNING, LS_ERROR, LS_NONE }

    private static Loggable loggable;
    private static Severity loggableSeverity;
    private static volatile Severity debugOutputSeverity;

    /** A null loggable clears the previous one. */
    static synchronized void injectLoggable(Loggable injected, Severity severity) {
        loggable = injected;
        loggableSeverity = severity;
    }

    public static void enableLogToDebugOutput(Severity severity) {
        debugOutputSeverity = severity;
    }

    public static void d(String tag, String message) {
        log(Severity.LS_VERBOSE, Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Severity.LS_INFO, Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Severity.LS_WARNING, Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(Severity.LS_ERROR, Log.ERROR, tag, message);
    }

    private static void log(Severity severity, int priority, String tag, String message) {
        Loggable l;
        Severity min;
        synchronized (Logging.class) {
            l = loggable;
            min = loggableSeverity;
        }
        if (l != null) {
            if (severity.ordinal() >= min.ordinal()) {
                l.onLogMessage(message, severity, tag);
            }
            return;
        }
        // With no Loggable and no debug output set, this stub drops the line, while WebRTC's
        // Logging falls back to java.util.logging.
        Severity debug = debugOutputSeverity;
        if (debug != null && severity.ordinal() >= debug.ordinal()) {
            Log.println(priority, tag, message);
        }
    }
}
