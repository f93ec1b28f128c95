package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.renderer.audio.AudioDeviceListener;

/**
 * SDK 全局事件回调，目前包含音频路由变化通知
 */
public interface QNRTCEventListener extends AudioDeviceListener {
}
