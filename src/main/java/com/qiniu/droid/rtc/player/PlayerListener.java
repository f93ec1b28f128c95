/*
 * Deprecated callbacks for player state changes, progress as current and total time, and integer
 * error codes.
 */
package com.qiniu.droid.rtc.player;

@Deprecated
public interface PlayerListener {

    void onPreparing();

    void onPlaying(long currentTime, long totalTime);

    void onStopped();

    void onPaused();

    void onResumed();

    void onCompleted();

    void onError(int code);
}
