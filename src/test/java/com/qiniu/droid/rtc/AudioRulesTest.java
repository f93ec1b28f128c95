/*
 * Runs Robolectric tests of the audio rules with the native engine replaced by a fake. It covers
 * PCM gain and level math, and how the resampler reuses and releases native converters. It also
 * checks the priority between audio routes, settings made before the audio manager starts, and how
 * failures to open or start the microphone are reported. Shared helpers come from AudioTest.
 */
package com.qiniu.droid.rtc;

import static com.qiniu.droid.rtc.AudioTest.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.renderer.audio.AudioResampler;
import com.qiniu.droid.rtc.renderer.audio.RtcAudioManager;
import com.qiniu.droid.rtc.renderer.audio.ShadowRTCAudioTransformer;
import com.qiniu.droid.rtc.utils.AudioUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioRulesTest extends RtcTestBase {
    /** The host's microphone: 1, it cannot be opened; 2, it opens but does not start. */
    @Implements(AudioRecord.class)
    public static class BrokenMicrophone {
        /**
         * Volatile because the test thread sets it while recording threads read it; 0 leaves the
         * microphone working.
         */
        static volatile int fault;

        @Implementation
        protected int getState() {
            return fault == 1 ? AudioRecord.STATE_UNINITIALIZED : AudioRecord.STATE_INITIALIZED;
        }

        @Implementation
        protected int native_start(int syncEvent, int sessionId) {
            // Only start fails here, so the record object still reports itself as initialized.
            return fault == 2 ? AudioRecord.ERROR : AudioRecord.SUCCESS;
        }
    }

    @Test
    public void gainLevelAndResampler() {
        ByteBuffer b = ByteBuffer.wrap(pcm(new short[]{1000, -1000, 20000, -20000}));
        // Gain 2.5 applied to 8 bytes, which are 4 samples: 1000 becomes 2500, while 20000 would
        // become 50000 and is clamped to 32767, and -20000 is clamped to -32768.
        AudioUtils.applyGain(b, 8, 2.5);
        assertArrayEquals(new short[]{2500, -2500, 32767, -32768}, samples(b, 8));
        assertEquals(0, AudioUtils.measureLevel(new byte[4]), 0);
        // Silence must measure 0, and two samples of 1000 must measure 10·log10(251) within 1e-9.
        assertEquals(10 * Math.log10(251), AudioUtils.measureLevel(pcm(new short[]{1000, 1000})), 1e-9);

        AudioResampler resampler = new AudioResampler();
        // 960 bytes are 480 mono 16-bit samples, which is 10 ms at 48 kHz; at 16 kHz that is 160
        // samples, or 320 bytes.
        byte[] pcm = new byte[960];
        QNAudioFormat in = new QNAudioFormat(1, 48000, 16);
        // A key-set view, so it changes as converters are created and destroyed.
        Set<Long> live = ShadowRTCAudioTransformer.converters.keySet();
        assertEquals(320, resampler.resample(pcm, in, new QNAudioFormat(1, 16000, 16)).length);
        Set<Long> first = new HashSet<>(live);
        // New but equal format objects must reuse the same converter, so formats are compared by
        // value.
        assertEquals(320, resampler.resample(pcm, new QNAudioFormat(1, 48000, 16), new QNAudioFormat(1, 16000, 16)).length);
        assertEquals(first, live);
        // A stereo output gives 160 frames × 2 channels × 2 bytes = 640 bytes; the set keeps its
        // size while its members change, which shows the old converter was replaced rather than
        // kept.
        assertEquals(640, resampler.resample(pcm, in, new QNAudioFormat(2, 16000, 16)).length);
        assertEquals(first.size(), live.size());
        assertFalse(live.containsAll(first));
        // Release destroys the current converter, leaving one fewer, and after it resample returns
        // null even for a request in the same format.
        resampler.release();
        assertNull(resampler.resample(pcm, in, in));
        assertEquals(first.size() - 1, live.size());
    }

    /** Forced speaker, then Bluetooth SCO, then a wired headset, then the default (no earpiece here). */
    @Test
    public void deviceChoiceOrder() {
        // A connected Bluetooth headset, so SCO can be offered.
        shadowOf(headsetProxy()).addConnectedDevice(headsetDevice());
        RtcAudioManager manager = RtcAudioManager.create(context, new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false));
        List<QNAudioDevice> routes = new ArrayList<>();
        manager.setAudioDeviceListener(routes::add);
        manager.start();
        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        manager.setUseCommunicationMode(true);
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        manager.setSpeakerphoneOn(true);
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        manager.stop();
        // Start picks the speaker because this environment lacks the telephony feature and so has
        // no earpiece. Plugging in gives the wired headset, SCO outranks it, and forcing the
        // speaker beats SCO. The later SCO disconnect and the stop add nothing while the speaker
        // stays forced.
        assertEquals(asList(QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.WIRED_HEADSET, QNAudioDevice.BLUETOOTH,
                QNAudioDevice.SPEAKER_PHONE), routes);
    }

    /** Settings made before start, the silent track while SCO is on and nothing records, and a second stop. */
    @Test
    public void earlySettingsSilentScoTrackAndStopTwice() throws Exception {
        shadowOf(headsetProxy()).addConnectedDevice(headsetDevice());
        RtcAudioManager manager = RtcAudioManager.create(context, new QNRTCSetting());
        // These three are set before start and must still take effect when start runs.
        manager.setExternalAudioRecordEnabled(true);
        manager.setInputAudioParams(16000, 1);
        manager.setUseCommunicationMode(true);
        manager.start();
        assertNotNull(manager.getAudioDeviceModule());
        BlockingQueue<AudioFormat> silent = new LinkedBlockingQueue<>();
        // Records the format of every write to any AudioTrack.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> silent.add(format));
        manager.setUseCommunicationMode(true);
        // With SCO connected and nothing recording, the manager plays a silent mono track; if none
        // appears, poll returns null after 2 s and the test fails.
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        assertEquals(AudioFormat.CHANNEL_OUT_MONO, silent.poll(2, TimeUnit.SECONDS).getChannelMask());
        manager.stop();
        // A second stop must do no harm.
        manager.stop();
    }

    @Test
    @Config(shadows = BrokenMicrophone.class)
    public void microphoneErrors() throws Exception {
        init(new QNRTCSetting());
        BlockingQueue<Integer> errors = new LinkedBlockingQueue<>();
        QNMicrophoneAudioTrack mic = QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
        // Error codes are collected through this first track's listener.
        mic.setMicrophoneEventListener((code, message) -> errors.add(code));
        // Once this track records, the faults reach only the recordings started after it.
        CountDownLatch recording = new CountDownLatch(1);
        mic.setAudioFrameListener((b, size, bits, rate, ch) -> recording.countDown());
        // Waits until this track records, so the faults set next cannot hit its own start.
        assertTrue(recording.await(2, TimeUnit.SECONDS));
        try {
            BrokenMicrophone.fault = 1;
            QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
            // An uninitialized record gives 23006; a failed start gives 23007.
            assertEquals(23006, (int) errors.poll(2, TimeUnit.SECONDS));
            BrokenMicrophone.fault = 2;
            QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
            assertEquals(23007, (int) errors.poll(2, TimeUnit.SECONDS));
        } finally {
            // The fault field is static, so it is reset for later tests even when an assertion
            // fails.
            BrokenMicrophone.fault = 0;
        }
    }
}
