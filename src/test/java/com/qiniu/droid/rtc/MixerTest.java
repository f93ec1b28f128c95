/*
 * Tests for the three microphone-track mixers. The music and effect mixers run on the main
 * looper's virtual clock. The file mixer decodes PCM through Robolectric's MediaExtractor and
 * MediaCodec shadows on its own threads, in real time. Every listener callback goes through
 * onMain, which asserts it came on the main looper and records it in heard. Tests then compare
 * heard with the expected states, positions and errors. duration() registers metadata durations,
 * and pcmFile() registers PCM files and a pass-through decoder.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.renderer.audio.AudioFileDecoder;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Installed for the whole class, so every MediaExtractor in these tests reports sample times and
 * can seek in the PCM files.
 */
@Config(shadows = MixerTest.PcmExtractor.class)
public class MixerTest extends RtcTestBase {
    /** The host's media files: Robolectric's extractor with the sample time and seek it lacks, for 16-bit PCM. */
    @Implements(MediaExtractor.class)
    public static class PcmExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            int[] pos = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            // The read position is in bytes, so time = bytes × 1 000 000 / bytes per second. For
            // 48 kHz mono 16-bit that rate is 96 000, so 1920 bytes read is 20 000 µs. With no
            // selected track the result is -1.
            return getSampleTrackIndex() < 0 ? -1 : pos[getSampleTrackIndex()] * 1_000_000L / bytesPerSecond();
        }

        @Implementation
        protected void seekTo(long timeUs, int mode) {
            int[] pos = ReflectionHelpers.getField(this, "trackSampleReadPositions");
            int frame = 2 * getTrackFormat(getSampleTrackIndex()).getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            // The byte offset is rounded down to a whole frame of two bytes per channel, so
            // reading never starts inside a sample. For example, 2 600 000 µs × 96 000 / 1 000 000
            // = 249 600 bytes, already a multiple of 2.
            pos[getSampleTrackIndex()] = (int) (timeUs * bytesPerSecond() / 1_000_000L / frame * frame);
        }

        private long bytesPerSecond() {
            MediaFormat f = getTrackFormat(getSampleTrackIndex());
            return 2L * f.getInteger(MediaFormat.KEY_SAMPLE_RATE) * f.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }

    private final List<Object> heard = new CopyOnWriteArrayList<>();

    private QNMicrophoneAudioTrack start() {
        init(new QNRTCSetting());
        return QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig("mic"));
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void duration(String file, long ms) {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(file), MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
    }

    /** Idles the main looper until the condition holds (audio runs in real time on its own threads). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 5 ms sleeps, about 2.5 s of real time. Each poll idles the
        // main looper so callbacks posted from the audio threads run. The final idle and assert
        // fail the test if the condition never held.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(5);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    private void onMain(Object event) {
        // Fails the test if any listener is called off the main thread.
        assertSame(Looper.getMainLooper(), Looper.myLooper());
        heard.add(event);
    }

    @Test
    public void musicMixer() {
        QNAudioMusicMixerListener listener = new QNAudioMusicMixerListener() {
            @Override
            public void onMixing(long us) {
                onMain(us);
            }

            @Override
            public void onStateChanged(QNAudioMusicMixerState state) {
                onMain(state);
            }

            @Override
            public void onError(int code, String message) {
                onMain("error " + code);
            }
        };
        QNMicrophoneAudioTrack mic = start();
        duration("/music.mp3", 1000);
        // getDuration takes the metadata value in milliseconds and returns microseconds, so 1000
        // ms becomes 1 000 000.
        assertEquals(1_000_000, QNAudioMusicMixer.getDuration("/music.mp3"));
        QNAudioMusicMixer first = mic.createAudioMusicMixer("/music.mp3", listener);
        QNAudioMusicMixer mixer = mic.createAudioMusicMixer("/music.mp3", listener);
        // Creating a second music mixer on the track leaves the first one unable to start.
        assertFalse(first.start());
        mixer.setMixingVolume(0.5f);
        mixer.setStartPosition(200_000);
        assertTrue(mixer.start(2));
        // State changes are posted, not called inline, so nothing is heard until the looper runs.
        assertTrue(heard.isEmpty());
        idleFor(300);
        // Mixing began at the 200 000 µs start position, so 300 ms of looper time brings it to 500
        // 000.
        assertEquals(500_000, mixer.getCurrentPosition());
        assertTrue(mixer.pause());
        idleFor(500);
        // The position holds while paused, and a second pause is refused.
        assertEquals(500_000, mixer.getCurrentPosition());
        assertFalse(mixer.pause());
        assertTrue(mixer.resume());
        assertTrue(mixer.seekTo(900_000));
        idleFor(100);
        // After the seek to 900 000, 100 ms reaches the end at 1 000 000. With a loop count of 2,
        // the second pass restarts at the start position, 200 000.
        assertEquals(200_000, mixer.getCurrentPosition());
        // The remaining 800 ms take the second pass from 200 000 to the end, so the mixer
        // completes. The next start then mixes again from the beginning.
        idleFor(800);
        assertTrue(mixer.start());
        assertTrue(mixer.stop());
        idle();
        // Stopping resets the position to zero.
        assertEquals(0, mixer.getCurrentPosition());
        assertEquals(300_000L, heard.get(1));
        // Progress values are dropped here, so only the order of states is compared.
        heard.removeIf(e -> e instanceof Long);
        assertEquals(List.of(QNAudioMusicMixerState.MIXING, QNAudioMusicMixerState.PAUSED, QNAudioMusicMixerState.MIXING,
                QNAudioMusicMixerState.COMPLETED, QNAudioMusicMixerState.MIXING, QNAudioMusicMixerState.STOPPED), heard);
        // Volume and start position survive completion and stop.
        assertEquals(0.5f, mixer.getMixingVolume(), 0);
        assertEquals(200_000, mixer.getStartPosition());
    }

    @Test
    public void effectMixer() {
        QNMicrophoneAudioTrack mic = start();
        duration("/a.wav", 300);
        duration("/b.wav", 1000);
        QNAudioEffectMixerListener listener = new QNAudioEffectMixerListener() {
            @Override
            public void onFinished(int id) {
                onMain("finished " + id);
            }

            @Override
            public void onError(int id, String message) {
                onMain("error " + id);
            }
        };
        QNAudioEffectMixer effects = mic.createAudioEffectMixer(listener);
        // Effect 1 lasts 300 ms and plays twice. Effect 2 lasts 1000 ms.
        effects.createAudioEffect(1, "/a.wav").setLoopCount(2);
        effects.createAudioEffect(2, "/b.wav");
        // An id with no effect created cannot start.
        assertFalse(effects.start(3));
        effects.setAllEffectsVolume(0.6f);
        // The per-effect volume replaces the all-effects volume for effect 1 only, so effect 2
        // keeps 0.6.
        effects.setVolume(1, 0.3f);
        assertTrue(effects.start(1));
        assertTrue(effects.start(2));
        idleFor(200);
        assertTrue(effects.pause(2));
        idleFor(200);
        // After 400 ms, effect 1 has passed its 300 ms end once and is 100 ms into its second
        // play. Effect 2 held at 200 ms while paused.
        assertEquals(100_000, effects.getCurrentPosition(1));
        assertEquals(200_000, effects.getCurrentPosition(2));
        assertTrue(effects.resume(2));
        assertTrue(effects.pauseAll());
        idleFor(1000);
        assertTrue(effects.resumeAll());
        // pauseAll froze both effects, so the 1000 ms of looper time moved neither.
        assertEquals(100_000, effects.getCurrentPosition(1));
        assertTrue(effects.stop(2));
        assertFalse(effects.stop(2));
        // 200 ms more brings effect 1 to 300 ms, the end of its second play, so it finishes.
        idleFor(200);
        assertEquals(List.of("error 2", "finished 1"), heard);
        assertEquals(0.3f, effects.getVolume(1), 0);
        assertEquals(0.6f, effects.getVolume(2), 0);
        assertTrue(effects.stopAll());
        // A second effect mixer destroys the first, and the effect it plays stops.
        assertTrue(effects.start(1));
        // Only one effect mixer lives per track. The old one stops without a finished event and
        // refuses to start again.
        mic.createAudioEffectMixer(listener);
        idleFor(1000);
        assertFalse(effects.start(1));
        assertEquals(List.of("error 2", "finished 1"), heard);
    }

    /** A 16-bit 48 kHz mono file of ms milliseconds of one sample value, and a decoder that passes PCM through. */
    private static void pcmFile(String file, long ms, int value) {
        // 16-bit mono at 48 kHz is 96 bytes per millisecond, so 3000 ms is 288 000 bytes, every
        // sample set to value.
        ByteBuffer pcm = ByteBuffer.allocate((int) (96 * ms)).order(ByteOrder.LITTLE_ENDIAN);
        while (pcm.hasRemaining()) {
            pcm.putShort((short) value);
        }
        MediaFormat format = MediaFormat.createAudioFormat("audio/pcm-test", 48000, 1);
        format.setLong(MediaFormat.KEY_DURATION, ms * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file), format, pcm.array());
        // The decoder copies input to output unchanged, using 1920-byte buffers, which is 20 ms of
        // this PCM.
        ShadowMediaCodec.addDecoder("audio/pcm-test", new ShadowMediaCodec.CodecConfig(1920, 1920, (in, out) -> out.put(in)));
    }

    private static short first(ByteBuffer pcm) {
        // getShort(0) is absolute, so it reads the first two bytes whatever the position. Ordering
        // a duplicate leaves the caller's buffer order unchanged.
        return pcm.duplicate().order(ByteOrder.LITTLE_ENDIAN).getShort(0);
    }

    private final QNAudioMixerListener fileListener = new QNAudioMixerListener() {
        @Override
        public void onStateChanged(QNAudioMixerState state) {
            onMain(state);
        }

        @Override
        public void onMixing(long us) {
            onMain(us);
        }

        @Override
        public void onError(int code) {
            onMain("error " + code);
        }
    };

    @Test
    public void fileMixer() throws Exception {
        // The fake microphone fills every 16-bit sample with 1000, so mixed frames can be checked
        // by value.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2) {
                    buffer.order(ByteOrder.LITTLE_ENDIAN).putShort(i, (short) 1000);
                }
                return size;
            }
        });
        List<Short> played = new CopyOnWriteArrayList<>();
        // Records the first sample of each buffer written to any AudioTrack, which is how local
        // music playback is observed.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(first(ByteBuffer.wrap(data))));
        QNMicrophoneAudioTrack mic = start();
        pcmFile("/long.pcm", 3000, 4000);
        pcmFile("/short.pcm", 100, 4000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video.mp4"), MediaFormat.createVideoFormat("video/avc", 64, 64), new byte[64]);
        // A null path gives no mixer, but the API call is still reported, with the path as an
        // empty string.
        assertNull(mic.createAudioMixer(null, fileListener));
        assertEquals("{\"music_path\":\"\",\"valid_listener\":true}", apiReports("CreateAudioMixer").get(0));
        QNAudioMixer mixer = mic.createAudioMixer("/long.pcm", fileListener);
        mixer.setMixingVolume(0.5f, 0.25f);
        mixer.start(0);
        await(() -> heard.contains(QNAudioMixerState.MIXING));
        List<Short> samples = new CopyOnWriteArrayList<>();
        mic.setAudioFrameListener((buffer, size, bits, rate, channels) -> samples.add(first(buffer)));
        // The microphone's 1000 at 0.5 and the music's 4000 at 0.25; the music plays locally.
        await(() -> samples.contains((short) 1500) && played.contains((short) 4000));
        // No metadata was registered for /long.pcm, yet the started mixer knows its 3 s length.
        // fileMixerRules shows an unopened mixer reporting 0.
        assertEquals(3_000_000, mixer.getDuration());
        mixer.pause();
        // Once paused, only the microphone's 1000 reaches the frame listener.
        await(() -> heard.contains(QNAudioMixerState.PAUSED) && samples.get(samples.size() - 1) == 1000);
        assertTrue(mixer.getCurrentPosition() < 1_000_000);
        mixer.seekTo(2_600_000);
        // The seek lands asynchronously, so the test waits for the position before resuming.
        await(() -> mixer.getCurrentPosition() >= 2_600_000);
        mixer.resume();
        // A progress report of exactly 3 000 000 µs means the mixer reached the end of the file.
        await(() -> heard.contains(3_000_000L));
        mixer.stop();
        await(() -> heard.get(heard.size() - 1) == QNAudioMixerState.STOPPED);
        heard.clear();
        // The duration is registered before the mixer is made, so getDuration already knows 100
        // ms.
        duration("/short.pcm", 100);
        QNAudioMixer jingle = mic.createAudioMixer("/short.pcm", fileListener);
        assertEquals(100_000, jingle.getDuration());
        jingle.start(2);
        await(() -> heard.contains(QNAudioMixerState.COMPLETED));
        // Two passes for the loop count of 2. Each reports 0, then 20 000 after the first
        // 1920-byte buffer, then the end at 100 000. MIXING and COMPLETED are each heard once.
        assertEquals(List.of(QNAudioMixerState.MIXING, 0L, 20_000L, 100_000L, 0L, 20_000L, 100_000L, QNAudioMixerState.COMPLETED), heard);
        heard.clear();
        mic.createAudioMixer("/video.mp4", fileListener).start();
        // A file whose only track is video cannot be mixed, so the listener gets error 22002.
        await(() -> heard.contains("error 22002"));
    }

    /** The parameters of each API event reported for api, read as the engine reads them. */
    private static List<String> apiReports(String api) {
        List<String> list = new ArrayList<>();
        // Scans everything NativeEngine recorded. Only API-fired events whose name matches are
        // kept, with the name and parameters read by reflection.
        for (NativeEngine.Report r : NativeEngine.reports) {
            if (r.event instanceof PlatformEvent.EventAPIFired
                    && api.equals(ReflectionHelpers.callInstanceMethod(r.event, "getAPIName"))) {
                list.add(ReflectionHelpers.callInstanceMethod(r.event, "getParameters"));
            }
        }
        return list;
    }

    @Test
    public void fileMixerRules() throws Exception {
        QNMicrophoneAudioTrack mic = start();
        pcmFile("/a.pcm", 2500, 1);
        // The duration falls back to the file's metadata; only a nonzero one is kept.
        QNAudioMixer mixer = mic.createAudioMixer("/a.pcm", fileListener);
        // The extractor's own duration is not used, so with no metadata the mixer reports 0.
        assertEquals(0, mixer.getDuration());
        duration("/a.pcm", 2400);
        assertEquals(2_400_000, mixer.getDuration());
        duration("/a.pcm", 1000);
        // 2 400 000 stays after the metadata changes to 1000, because the first nonzero value is
        // cached.
        assertEquals(2_400_000, mixer.getDuration());
        mixer.getCurrentPosition();
        mixer.getCurrentPosition();
        // Repeated calls are reported once per API, however many times they are made.
        assertEquals(1, apiReports("AudioMixerGetDuration").size());
        assertEquals(1, apiReports("AudioMixerGetCurrentPosition").size());
        // Decoder progress: the first samples, then about once a second of media, the end at the
        // duration, and at once after a jump back.
        AudioFileDecoder decoder = new AudioFileDecoder();
        decoder.setListener(mixer);
        assertTrue(decoder.open("/a.pcm"));
        ByteBuffer decoded;
        int bytes = 0;
        // Each buffer is released before the next one is requested, and a null buffer ends the
        // loop.
        while ((decoded = decoder.decodeNextBuffer()) != null) {
            bytes += decoded.remaining();
            decoder.releaseBuffer();
        }
        // The whole file, the buffer that the decoder still held at the end of input too.
        assertEquals(2500 * 96, bytes);
        decoder.seek(0);
        decoder.decodeNextBuffer();
        idle();
        // Later reports come at the first 20 ms buffer more than 1 000 000 µs past the previous
        // one: 20 000 + 1 020 000 = 1 040 000, then 2 060 000. The end is reported at 2 500 000,
        // and 0 comes right after the seek back.
        assertEquals(List.of(QNAudioMixerState.MIXING, 0L, 20_000L, 1_040_000L, 2_060_000L, 2_500_000L, 0L), heard);
    }
}
