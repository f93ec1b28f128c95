/*
 * One callback through which the microphone reports recording failures as a code plus a message.
 */
package com.qiniu.droid.rtc;

/**
 * Microphone errors: 23006 when recording cannot be initialised, 23007 when it fails to start or
 * breaks while running.
 */
public interface QNMicrophoneEventListener {

    void onError(int errorCode, String errorMessage);
}
