/*
 * Single-method callback through which the audio route reports the device now in use.
 */
package com.qiniu.droid.rtc.renderer.audio;

import com.qiniu.droid.rtc.model.QNAudioDevice;

/**
 * Hears audio route changes; called only when the selected device actually changes.
 */
public interface AudioDeviceListener {

    void onAudioDeviceChanged(QNAudioDevice device);
}
