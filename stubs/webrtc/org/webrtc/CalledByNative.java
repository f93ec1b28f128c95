// Stand-in for the WebRTC fork used by the SDK: marks Java members the native engine calls.
package org.webrtc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This stub keeps the annotation at runtime, while WebRTC's CalledByNative has class retention.
 */
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Retention(RetentionPolicy.RUNTIME)
public @interface CalledByNative {
    String value() default "";
}
