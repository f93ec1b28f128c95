/*
 * Deprecated mixer that plays one audio file into the published stream through the shared
 * AudioMixer from QNRTCCore. It registers itself as that mixer's PlayerListener. Player callbacks
 * may arrive on any thread, so each one is reposted to the main looper, and the state is updated
 * and the listener notified there. Control methods forward to the AudioMixer when it exists and
 * report an APIFired platform event on every call. The two getters report their event only on the
 * first call, and the duration is cached once it is known.
 */
package com.qiniu.droid.rtc;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.player.PlayerListener;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioMixer;
import com.qiniu.droid.rtc.utils.JsonUtils;
import com.qiniu.droid.rtc.utils.MediaDurationUtils;

import org.json.JSONObject;

/**
 * 混音管理类，可以在推流场景下混音播放外部的音频文件
 */
@Deprecated
public class QNAudioMixer implements PlayerListener {

    private final String mMusicPath;
    private final QNAudioMixerListener mAudioMixerListener;
    private final AudioMixer mAudioMixingManager;

    private Handler mMainHandler;
    /**
     * Written only inside runnables posted to the main thread, and volatile so other threads see
     * the latest value; it stays null until the first callback.
     */
    private volatile QNAudioMixerState mCurrentMixerState;
    /**
     * Duration in microseconds; 0 means not known yet.
     */
    private long mDurationUs;
    /**
     * These flags limit each getter's platform event to one report per instance.
     */
    private boolean mIsGetDurationFired;
    private boolean mIsGetCurrentPosFired;

    protected QNAudioMixer(String filePath, QNAudioMixerListener audioMixerListener) {
        mMusicPath = filePath;
        mAudioMixerListener = audioMixerListener;
        // This can be null; every method then skips the mixer call but still reports its event.
        mAudioMixingManager = QNRTCCore.getMixedAudioRenderer();
        mMainHandler = new Handler(Looper.getMainLooper());
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setPlayerListener(this);
        }
    }

    @Override
    public void onPreparing() {
    }

    @Override
    public void onPlaying(long sampleTimeUs, long totalTimeUs) {
        // onStateChanged fires only on the transition into MIXING, while onMixing fires on every
        // callback. For example, three onPlaying calls after a pause give one
        // onStateChanged(MIXING) and three onMixing calls.
        mMainHandler.post(() -> {
            if (QNAudioMixer.this.mCurrentMixerState != QNAudioMixerState.MIXING) {
                QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.MIXING;
                if (QNAudioMixer.this.mAudioMixerListener != null) {
                    QNAudioMixer.this.mAudioMixerListener.onStateChanged(mCurrentMixerState);
                }
            }
            if (QNAudioMixer.this.mAudioMixerListener != null) {
                QNAudioMixer.this.mAudioMixerListener.onMixing(sampleTimeUs);
            }
        });
    }

    @Override
    public void onStopped() {
        // Unlike onPlaying, this notifies the listener every time, even when the state is already
        // STOPPED; onPaused and onCompleted behave the same way.
        mMainHandler.post(() -> {
            QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.STOPPED;
            if (QNAudioMixer.this.mAudioMixerListener != null) {
                QNAudioMixer.this.mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onPaused() {
        mMainHandler.post(() -> {
            QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.PAUSED;
            if (QNAudioMixer.this.mAudioMixerListener != null) {
                QNAudioMixer.this.mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    /**
     * The state is left as it is here; it returns to MIXING on the next onPlaying callback.
     */
    @Override
    public void onResumed() {
    }

    @Override
    public void onCompleted() {
        mMainHandler.post(() -> {
            QNAudioMixer.this.mCurrentMixerState = QNAudioMixerState.COMPLETED;
            if (QNAudioMixer.this.mAudioMixerListener != null) {
                QNAudioMixer.this.mAudioMixerListener.onStateChanged(mCurrentMixerState);
            }
        });
    }

    @Override
    public void onError(int errorType) {
        // Errors are passed to the listener without changing mCurrentMixerState.
        mMainHandler.post(() -> {
            if (QNAudioMixer.this.mAudioMixerListener != null) {
                QNAudioMixer.this.mAudioMixerListener.onError(errorType);
            }
        });
    }

    /**
     * 开始混音
     */
    public void start() {
        // A loop count of 1 plays the file once.
        start(1);
    }

    /**
     * 开始混音
     *
     * @param loopTimes 设置播放重复次数
     */
    public void start(int loopTimes) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.start(mMusicPath, loopTimes);
        }
        // The loop count is sent as JSON under "loop_times" with the event.
        JSONObject eventInfo = new JSONObject();
        JsonUtils.put(eventInfo, "loop_times", loopTimes);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStart, eventInfo.toString()));
    }

    /**
     * 停止混音
     */
    public void stop() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.stop();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerStop));
    }

    /**
     * 恢复播放混音
     */
    public void resume() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.resume();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerResume));
    }

    /**
     * 暂停混音
     */
    public void pause() {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.pause();
        }
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerPause));
    }

    /**
     * 获取当前混音的总时长，单位为微秒
     *
     * @return 混音总时长，单位为微秒
     */
    public long getDuration() {
        if (!mIsGetDurationFired) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetDuration));
            mIsGetDurationFired = true;
        }
        // A known nonzero duration is returned from the cache; a result of 0 is never cached, so
        // the next call tries again.
        if (mDurationUs != 0) {
            return mDurationUs;
        }

        // The mixer's own duration is preferred. Otherwise the file's duration in milliseconds is
        // converted to microseconds, for example 3500 ms becomes 3500000 µs.
        if (mAudioMixingManager != null && mAudioMixingManager.getDuration() != 0) {
            mDurationUs = mAudioMixingManager.getDuration();
        } else {
            mDurationUs = MediaDurationUtils.getDurationMs(mMusicPath) * 1000L;
        }
        return mDurationUs;
    }

    /**
     * 获取当前混音所在位置
     *
     * @return 当前混音所在位置
     */
    public long getCurrentPosition() {
        if (!mIsGetCurrentPosFired) {
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerGetCurrentPosition));
            mIsGetCurrentPosFired = true;
        }
        // Returns 0 when there is no mixer.
        if (mAudioMixingManager != null) {
            return mAudioMixingManager.getCurrentPosition();
        }
        return 0;
    }

    /**
     * 跳转到指定位置
     *
     * @param pos 指定混音播放位置，单位为微秒
     */
    public void seekTo(long pos) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.seekTo(pos);
        }
        // The position is reported in microseconds under "time_us".
        JSONObject eventInfo = new JSONObject();
        JsonUtils.put(eventInfo, "time_us", pos);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSeekTo, eventInfo.toString()));
    }

    /**
     * 设置混音音量
     *
     * @param microphoneVolume 采集音量
     * @param musicVolume      背景音乐音量
     */
    public void setMixingVolume(float microphoneVolume, float musicVolume) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setMixingVolume(microphoneVolume, musicVolume);
        }
        JSONObject eventInfo = new JSONObject();
        JsonUtils.put(eventInfo, "microphone_volume", microphoneVolume);
        JsonUtils.put(eventInfo, "music_volume", musicVolume);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetMixingVolume, eventInfo.toString()));
    }

    /**
     * 调整本地播放的混音音量
     *
     * @param volume 混音音量
     */
    public void setPlayingVolume(float volume) {
        if (mAudioMixingManager != null) {
            mAudioMixingManager.setPlayingVolume(volume);
        }
        JSONObject eventInfo = new JSONObject();
        JsonUtils.put(eventInfo, "volume", volume);
        QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.APIFired, new PlatformEvent.EventAPIFired(PlatformEvent.EventAPIFired.API.AudioMixerSetPlayingVolume, eventInfo.toString()));
    }

    /**
     * 调整耳返效果
     *
     * @param enable true 开启 false 关闭
     */
    public void enableEarMonitor(boolean enable) {
        // Unlike the other controls, this reports no platform event.
        if (mAudioMixingManager != null) {
            mAudioMixingManager.enableEarMonitor(enable);
        }
    }
}
