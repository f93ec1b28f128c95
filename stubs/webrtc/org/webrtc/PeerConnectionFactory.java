// Stand-in for the WebRTC fork used by the SDK: initialisation (logger, field trials) and a factory with a unique id.
package org.webrtc;

import android.content.Context;

import org.webrtc.audio.JavaAudioDeviceModule;

import java.util.concurrent.atomic.AtomicLong;

public class PeerConnectionFactory {
    private static final AtomicLong nextId = new AtomicLong(1);
    private static volatile String fieldTrials = "";
    private static volatile boolean internalTracerEnabled;

    private long nativeFactory = nextId.getAndIncrement();

    public static class Options {
    }

    public static class InitializationOptions {
        final Loggable loggable;
        final Logging.Severity loggableSeverity;
        final boolean enableInternalTracer;
        final String fieldTrials;

        private InitializationOptions(Builder b) {
            loggable = b.loggable;
            loggableSeverity = b.loggableSeverity;
            enableInternalTracer = b.enableInternalTracer;
            fieldTrials = b.fieldTrials;
        }

        public static Builder builder(Context context) {
            return new Builder();
        }

        public static class Builder {
            private Loggable loggable;
            private Logging.Severity loggableSeverity;
            private boolean enableInternalTracer;
            private String fieldTrials = "";

            public Builder setInjectableLogger(Loggable loggable, Logging.Severity severity) {
                this.loggable = loggable;
                this.loggableSeverity = severity;
                return this;
            }

            public Builder setEnableInternalTracer(boolean enable) {
                enableInternalTracer = enable;
                return this;
            }

            public Builder setFieldTrials(String fieldTrials) {
                this.fieldTrials = fieldTrials;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(this);
            }
        }
    }

    public static class Builder {
        private DefaultVideoEncoderFactory encoderFactory;
        private DefaultVideoDecoderFactory decoderFactory;
        private Options options;
        private JavaAudioDeviceModule audioDeviceModule;

        public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
            encoderFactory = factory;
            return this;
        }

        public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
            decoderFactory = factory;
            return this;
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setAudioDeviceModule(JavaAudioDeviceModule module) {
            audioDeviceModule = module;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            // This stub ignores the builder settings, while WebRTC hands the codec factories,
            // options and audio module to the native factory.
            return new PeerConnectionFactory();
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static void initialize(InitializationOptions options) {
        // This stub loads and initialises no native library, unlike WebRTC's initialize.
        fieldTrials = options.fieldTrials != null ? options.fieldTrials : "";
        internalTracerEnabled = options.enableInternalTracer;
        Logging.injectLoggable(options.loggable, options.loggableSeverity);
    }

    /** The value of a field trial given as "Name/Value/" pairs at initialisation, "" when absent. */
    public static String fieldTrialsFindFullName(String name) {
        String[] parts = fieldTrials.split("/");
        for (int i = 0; i + 1 < parts.length; i += 2) {
            if (parts[i].equals(name)) {
                return parts[i + 1];
            }
        }
        return "";
    }

    /** Capture is never started here, so there is nothing to stop. */
    public static void stopInternalTracingCapture() {
    }

    public static void shutdownInternalTracer() {
        internalTracerEnabled = false;
    }

    /** Non-zero and unique per factory until dispose. */
    public long getNativeOwnedFactoryAndThreads() {
        // After dispose this stub returns 0, while WebRTC's factory throws IllegalStateException
        // once disposed.
        return nativeFactory;
    }

    public void dispose() {
        nativeFactory = 0;
    }
}
