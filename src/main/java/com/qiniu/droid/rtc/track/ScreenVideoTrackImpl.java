/*
 * Local screen-share video track whose source is a ScreenVideoSource, assigned to the inherited
 * trackSource at construction.
 */
package com.qiniu.droid.rtc.track;

import com.qiniu.droid.rtc.QNScreenVideoTrack;
import com.qiniu.droid.rtc.QNScreenVideoTrackConfig;
import com.qiniu.droid.rtc.QNVideoEncoderConfig;
import com.qiniu.droid.rtc.media.ScreenVideoSource;

import org.webrtc.CalledByNative;

public class ScreenVideoTrackImpl extends LocalVideoTrackImpl implements QNScreenVideoTrack {
    private ScreenVideoSource screenVideoSource;

    @CalledByNative
    public ScreenVideoTrackImpl(long nativeTrackPtr) {
        super(nativeTrackPtr);
        screenVideoSource = new ScreenVideoSource();
        trackSource = screenVideoSource;
    }

    public void applyEncoderConfig(QNScreenVideoTrackConfig videoTrackConfig) {
        QNVideoEncoderConfig videoEncoderConfig = videoTrackConfig.getVideoEncoderConfig();
        // Without an encoder config, the source keeps its current capture format. Otherwise width,
        // height and frame rate are copied over.
        if (videoEncoderConfig != null) {
            screenVideoSource.setCaptureFormat(videoEncoderConfig.getWidth(),
                    videoEncoderConfig.getHeight(),
                    videoEncoderConfig.getFrameRate());
        }
    }
}
