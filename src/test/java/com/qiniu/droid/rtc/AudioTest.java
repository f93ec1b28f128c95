/*
 * Runs end-to-end Robolectric tests of the SDK against a fake native engine. They cover microphone
 * capture and gain, format conversion on custom tracks, remote and mixed audio, and audio routing
 * across speaker, earpiece, wired headset and Bluetooth. It also provides helpers that the other
 * audio tests import. They set up Bluetooth, deliver broadcasts, read reported engine events, and
 * pack and unpack little-endian PCM.
 */
package com.qiniu.droid.rtc;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.track.LocalTrackImpl;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioTest extends RtcTestBase {
    /** Amplitude of the square wave the host's microphone records. */
    private static volatile int amplitude;

    @Test
    public void microphoneTrack() throws Exception {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                buffer.order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < size / 2; i++) {
                    // A square wave with a 16-sample period: samples 0–7 are +amplitude, samples
                    // 8–15 are -amplitude, and so on.
                    buffer.putShort((short) (i / 8 % 2 == 0 ? amplitude : -amplitude));
                }
                // Always fills the whole request.
                return size;
            }
        });
        amplitude = 0;
        init(new QNRTCSetting());
        QNMicrophoneAudioTrack mic = QNRTCCore.createMicrophoneAudioTrack(
                new QNMicrophoneAudioTrackConfig("mic").setAudioQuality(new QNAudioQuality(16000, 1, 16, 32)));
        BlockingQueue<int[]> frames = new LinkedBlockingQueue<>();
        mic.setAudioFrameListener((b, size, bits, rate, ch) -> frames.add(peaks(b, size, bits, rate, ch)));
        // Each array holds size, bits, rate, channels, max and min.
        assertArrayEquals(new int[]{320, 16, 16000, 1, 0, 0}, next(frames));
        assertEquals(0, mic.getVolumeLevel(), 0);
        amplitude = 8000;
        assertArrayEquals(new int[]{320, 16, 16000, 1, 8000, -8000}, next(frames));
        assertTrue(mic.getVolumeLevel() > 0.5);
        mic.setVolume(5);
        // Gain 5 turns 8000 into 40000, which is clamped to 32767 and -32768.
        assertArrayEquals(new int[]{320, 16, 16000, 1, 32767, -32768}, next(frames));
        mic.setVolume(2);
        mic.setVolume(11);
        mic.setVolume(-1);
        // Peaks of 16000 are 8000 × 2, so the out-of-range values 11 and -1 were ignored and the
        // gain stayed at 2.
        assertArrayEquals(new int[]{320, 16, 16000, 1, 16000, -16000}, next(frames));

        mic.setMuted(true);
        // Muting is passed on to the engine's track.
        assertTrue(NativeEngine.track(mic.getTrackID()).muted);
        BlockingQueue<Object[]> played = new LinkedBlockingQueue<>();
        // Captures the track, the bytes and the format of every AudioTrack write.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.add(new Object[]{track, data, format}));
        mic.setPlayingVolume(0.5f);
        mic.setEarMonitorEnabled(true);
        assertTrue(mic.isEarMonitorEnabled());
        Object[] out = played.poll(2, TimeUnit.SECONDS);
        // The playing volume reaches the monitoring AudioTrack as its left volume.
        assertEquals(0.5f, ReflectionHelpers.<Float>getField(out[0], "mLeftVolume"), 0);
        AudioFormat format = (AudioFormat) out[2];
        assertEquals(asList(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
                asList(format.getSampleRate(), format.getChannelMask(), format.getEncoding()));
        // The monitor plays the gained signal, 16000 at the first sample, even while the track is
        // muted.
        assertEquals(16000, samples(ByteBuffer.wrap((byte[]) out[1]), 2)[0]);
        // Once destroyed (as deinit does), the track's listener hears no more of the microphone.
        ((LocalTrackImpl) mic).destroy();
        frames.clear();
        // No frame may arrive within 200 ms.
        assertNull(frames.poll(200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void customAudioTrack() throws Exception {
        init(new QNRTCSetting());
        QNCustomAudioTrack track = QNRTCCore.createCustomAudioTrack(new QNCustomAudioTrackConfig("c"));
        List<short[]> recorded = new ArrayList<>();
        track.setAudioFrameListener((b, size, bits, rate, ch) -> recorded.add(samples(b, size)));
        // 480 samples at 48 kHz mono: 10 ms, or 960 bytes.
        short[] ramp = new short[480];
        // 882 values are 441 left/right pairs of 1000 and 3000 at 44.1 kHz, which is also 10 ms.
        short[] stereo = new short[882];
        for (int i = 0; i < 480; i++) {
            ramp[i] = (short) (i * 50);
        }
        for (int i = 0; i < 882; i++) {
            stereo[i] = (short) (i % 2 == 0 ? 1000 : 3000);
        }
        // 160 unsigned 8-bit samples at 16 kHz, 10 ms, each one 0xC0.
        byte[] eightBit = new byte[160];
        Arrays.fill(eightBit, (byte) 0xC0);
        NativeEngine.Track engine = NativeEngine.track(track.getTrackID());
        long before = engine.bytes;
        push(track, pcm(ramp), 16, 48000, 1);
        push(track, pcm(stereo), 16, 44100, 2);
        push(track, eightBit, 8, 16000, 1);
        short[] mean = new short[480];
        short[] widened = new short[480];
        // Stereo is averaged to mono, (1000 + 3000) / 2 = 2000, and the 441 frames are resampled
        // to 480.
        Arrays.fill(mean, (short) 2000);
        // 8-bit PCM is unsigned around 128, so 0xC0 (192) becomes 64 and is widened to 16 bits as
        // 64 << 8 = 16384; the 160 samples at 16 kHz become 480 at 48 kHz.
        Arrays.fill(widened, (short) (64 << 8));
        // Every frame reaches the listener as 48 kHz mono 16-bit, and the ramp arrives unchanged.
        assertArrayEquals(new Object[]{ramp, mean, widened}, recorded.toArray());
        // Each push sends 960 bytes to the engine, whatever its input format.
        assertEquals(before + 3 * 960, engine.bytes);
        QNRTCCore.deinit();
        // deinit reports API usage, and the parameters of that report count the three pushes.
        assertTrue(reported(PlatformEvent.EventAPIFired.class, "getParameters").stream()
                .anyMatch(p -> String.valueOf(p).startsWith("{\"count\":3,")));
    }

    @Test
    public void remoteAudio() {
        init(new QNRTCSetting());
        QNRTCClient client = joinedClient("alice");
        NativeEngine.remoteJoin("bob", "");
        String id = NativeEngine.remotePublish("bob", false, "mic", false);
        // Runs the main looper so the publish is delivered before the track is looked up.
        idle();
        QNRemoteAudioTrack remote = client.getRemoteUser("bob").getAudioTracks().get(0);
        List<short[]> heard = new ArrayList<>();
        List<short[]> mixed = new ArrayList<>();
        remote.setAudioFrameListener((b, size, bits, rate, ch) -> heard.add(samples(b, size)));
        client.setRemoteTracksMixedAudioListener((b, size, bits, rate, ch) -> mixed.add(samples(b, size)));
        byte[] pcm = pcm(new short[]{8000, -8000, 4000, -4000});
        NativeEngine.remoteAudio(id, pcm, 48000, 1);
        float level = remote.getVolumeLevel();
        // Halving the volume makes the second and third frames 4000, -4000, 2000, -2000.
        remote.setVolume(0.5);
        NativeEngine.remoteAudio(id, pcm, 48000, 1);
        // With the mixed listener cleared, the third frame reaches only the track's own listener.
        client.setRemoteTracksMixedAudioListener(null);
        NativeEngine.remoteAudio(id, pcm, 48000, 1);
        assertArrayEquals(new short[][]{{8000, -8000, 4000, -4000}, {4000, -4000, 2000, -2000}, {4000, -4000, 2000, -2000}},
                heard.toArray());
        assertArrayEquals(heard.subList(0, 2).toArray(), mixed.toArray());
        // The level drops after the quieter frames but stays above 0.
        assertTrue(level > remote.getVolumeLevel() && remote.getVolumeLevel() > 0);
    }

    @Test
    public void audioRoute() throws Exception {
        // With telephony the device has an earpiece, which becomes the default route here.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        BluetoothHeadset headset = headsetProxy();
        AudioManager am = context.getSystemService(AudioManager.class);
        // Muted before init, so the test can show that the mute is cleared and later restored.
        am.setMicrophoneMute(true);
        List<QNAudioDevice> heard = new ArrayList<>();
        QNRTCCore.init(context, new QNRTCSetting().setDefaultAudioRouteToSpeakerphone(false), heard::add);
        QNRTCCore.createMicrophoneAudioTrack(new QNMicrophoneAudioTrackConfig());
        // Creating a microphone track switches the audio mode to communication and clears the
        // microphone mute.
        assertEquals(asList(AudioManager.MODE_IN_COMMUNICATION, false), asList(am.getMode(), am.isMicrophoneMute()));
        QNRTCCore.setAudioRoute(true);
        assertTrue(am.isSpeakerphoneOn());
        QNRTCCore.setAudioRoute(false);
        // Plugging a wired headset in moves the route to it; unplugging it moves the route back to
        // the earpiece.
        send(Intent.ACTION_HEADSET_PLUG, "state", 1);
        send(Intent.ACTION_HEADSET_PLUG, "state", 0);
        shadowOf(headset).addConnectedDevice(headsetDevice());
        // A connected headset makes the manager start SCO before any SCO audio state arrives.
        send(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        assertTrue(am.isBluetoothScoOn());
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // Forcing the speaker stops SCO, and the later disconnect adds no route.
        QNRTCCore.setAudioRoute(true);
        assertFalse(am.isBluetoothScoOn());
        send(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
        // The first route, then each change.
        assertEquals(asList(QNAudioDevice.EARPIECE, QNAudioDevice.SPEAKER_PHONE, QNAudioDevice.EARPIECE, QNAudioDevice.WIRED_HEADSET,
                QNAudioDevice.EARPIECE, QNAudioDevice.BLUETOOTH, QNAudioDevice.SPEAKER_PHONE), heard);
        // The reported Bluetooth description carries the device name set in headsetDevice.
        assertEquals(asList("EARPIECE", "SPEAKER_PHONE", "EARPIECE", "WIRED_HEADSET", "EARPIECE", "BLUETOOTH:Headset",
                "SPEAKER_PHONE"), reported(PlatformEvent.EventDeviceChanged.class, "getDescription"));
        QNRTCCore.setMuted(true);
        // Muting playback mutes the speaker output of the device module.
        assertTrue(QNRTCCore.getAudioRenderer().getAudioDeviceModule().isSpeakerMute());
        QNRTCCore.deinit();
        // deinit returns the mode to normal, turns the speaker off and restores the microphone
        // mute that was set before init.
        assertEquals(asList(AudioManager.MODE_NORMAL, false, true),
                asList(am.getMode(), am.isSpeakerphoneOn(), am.isMicrophoneMute()));
    }

    /** Bluetooth on, with the headset profile's proxy that the system hands out. */
    static BluetoothHeadset headsetProxy() {
        // Needed to reach Bluetooth devices on recent API levels.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // getProfileProxy for the headset profile hands out this object.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        return headset;
    }

    static BluetoothDevice headsetDevice() {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Headset");
        return device;
    }

    /** A system broadcast with one int extra, delivered on the main looper. */
    static void send(String action, String extra, int value) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, value));
        // Runs the main looper so receivers have handled the broadcast before this returns.
        idle();
    }

    /** What the getter, as the engine calls it, returns for each reported event of this class. */
    static List<Object> reported(Class<?> event, String getter) throws ReflectiveOperationException {
        List<Object> values = new ArrayList<>();
        Method method = event.getDeclaredMethod(getter);
        // The getter may not be public.
        method.setAccessible(true);
        // Iterates over a copy, so reports added during the loop do not disturb it.
        for (NativeEngine.Report r : new ArrayList<>(NativeEngine.reports)) {
            if (event.isInstance(r.event)) {
                values.add(method.invoke(r.event));
            }
        }
        return values;
    }

    static byte[] pcm(short[] samples) {
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The short view keeps b's little-endian order.
        b.asShortBuffer().put(samples);
        return b.array();
    }

    static short[] samples(ByteBuffer b, int size) {
        short[] s = new short[size / 2];
        // A duplicate, so the caller's buffer keeps its position and order; size is in bytes, so
        // size/2 samples are read starting at that position.
        b.duplicate().order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(s);
        return s;
    }

    /** Size, format and the largest and smallest sample of a frame. */
    private static int[] peaks(ByteBuffer b, int size, int bits, int rate, int channels) {
        short[] s = samples(b, size);
        // Starts from the opposite extremes so the first sample replaces both.
        int max = Short.MIN_VALUE, min = Short.MAX_VALUE;
        for (short v : s) {
            max = Math.max(max, v);
            min = Math.min(min, v);
        }
        return new int[]{size, bits, rate, channels, max, min};
    }

    /** The third frame after this call: the first may have been recorded before it; the level is the second's. */
    private static int[] next(BlockingQueue<int[]> frames) throws InterruptedException {
        frames.clear();
        frames.poll(2, TimeUnit.SECONDS);
        frames.poll(2, TimeUnit.SECONDS);
        // Returns null after a 2 s timeout, which makes the comparing assertion fail.
        return frames.poll(2, TimeUnit.SECONDS);
    }

    private static void push(QNCustomAudioTrack track, byte[] data, int bits, int rate, int channels) {
        // The whole array is one frame, and its length is the frame size.
        track.pushAudioFrame(new QNAudioFrame(ByteBuffer.wrap(data), data.length, bits, rate, channels));
    }
}
