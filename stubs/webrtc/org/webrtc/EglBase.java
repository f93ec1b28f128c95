// Stand-in for the WebRTC fork used by the SDK: an EGL base with a context object and no real EGL.
package org.webrtc;

public class EglBase {
    public interface Context {
    }

    private final Context context = new Context() {
    };

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return context;
    }

    /**
     * Empty in this stub, while WebRTC releases the EGL context.
     */
    public void release() {
    }
}
