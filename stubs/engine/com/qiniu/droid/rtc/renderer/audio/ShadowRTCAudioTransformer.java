// Stand-in for the SDK's native engine: the PCM transformer behind RTCAudioTransformer.
package com.qiniu.droid.rtc.renderer.audio;

import org.robolectric.annotation.Implements;

@Implements(RTCAudioTransformer.class)
public class ShadowRTCAudioTransformer {
}
