// Stand-in for the WebRTC fork used by the SDK: receiver of log lines injected at initialisation.
package org.webrtc;

public interface Loggable {
    void onLogMessage(String message, Logging.Severity severity, String tag);
}
