/*
 * Manages Android audio routing and the WebRTC audio device module for one call session. The
 * constructor leaves the manager INITIALIZED; start saves the system audio mode, speakerphone and
 * mute flags, builds the module with its data and event callbacks, starts Bluetooth and listens
 * for wired headset plugs. From then on, Bluetooth, headset and user speakerphone changes all
 * funnel into updateAudioDeviceState, which rebuilds the device set and picks one route. Capture,
 * source and playback buffers are fanned out to registered listeners under shared locks. A silent
 * AudioTrack keeps Bluetooth SCO fed while the module holds neither a record nor a track. Stop
 * tears this down and restores the saved system state.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.qiniu.droid.rtc.QNAudioFormat;
import com.qiniu.droid.rtc.QNAudioFrameListener;
import com.qiniu.droid.rtc.QNAudioVolumeCallback;
import com.qiniu.droid.rtc.QNErrorCode;
import com.qiniu.droid.rtc.QNMicrophoneEventListener;
import com.qiniu.droid.rtc.QNRTCSetting;
import com.qiniu.droid.rtc.QNTrack;
import com.qiniu.droid.rtc.core.QNRTCNative;
import com.qiniu.droid.rtc.model.QNAudioDevice;
import com.qiniu.droid.rtc.qos.PlatformEvent;
import com.qiniu.droid.rtc.utils.Assertions;
import com.qiniu.droid.rtc.utils.AudioUtils;
import com.qiniu.droid.rtc.utils.RtcLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.webrtc.audio.JavaAudioDeviceModule;

public class RtcAudioManager {
    private static final String TAG = "RTCAudioManager";

    /**
     * Captured from the system in start and written back by resetState; stays MODE_INVALID until
     * the first start.
     */
    private int previousAudioMode = AudioManager.MODE_INVALID;
    // Default audio route is the speakerphone.
    private QNAudioDevice defaultAudioDevice = QNAudioDevice.SPEAKER_PHONE;
    /**
     * Both flags are read from AudioManager in start so resetState can put the user's speakerphone
     * and mute settings back after the call.
     */
    private boolean savedSpeakerphoneOn = false;
    private boolean savedMicrophoneMute = false;
    /**
     * Seeded by detectWiredHeadset in start, then kept current by WiredHeadsetReceiver;
     * updateAudioDeviceState reads it to choose between headset and speaker or earpiece.
     */
    private boolean wiredHeadsetConnected = false;

    private final Context context;
    private AudioManager audioManager;
    private final BluetoothManager bluetoothManager;
    private AudioState state;
    private QNAudioDevice selectedDevice;
    /**
     * Replaced as a whole on every updateAudioDeviceState. Between updates the SCO callback may
     * add BLUETOOTH, and a failed SCO start removes it. setAudioDeviceInternal asserts that its
     * target is in this set.
     */
    private Set<QNAudioDevice> availableDevices = new HashSet<>();
    private BroadcastReceiver wiredHeadsetReceiver;
    private AudioDeviceListener audioDeviceListener = null;
    private QNAudioFormat audioFormat;
    private AudioTrack dummyAudioTrack;
    private Handler dummyTrackHandler;
    private RecordErrorCallback recordErrorCallback;
    private MicSourceCallback micSourceCallback;
    private SourceCallback sourceCallback;
    private PlayDataCallback playDataCallback;
    /**
     * sourceLock guards the capture and source listener lists and the micSourceCallback reference.
     * playLock guards only the playback listener list.
     */
    private final Object sourceLock = new Object();
    private final Object playLock = new Object();
    // Guards the silent track and its handler: device callbacks, stop and the write ticks run on
    // different threads.
    private final Object dummyTrackLock = new Object();

    /**
     * Both flags are set from the module's event callbacks and read in startDummyAudioTrack on
     * other threads, so they are volatile.
     */
    private volatile boolean recordInitialized;
    private volatile boolean trackInitialized;

    /**
     * Read only while createAudioDeviceModule builds the module, so a change takes effect at the
     * next start.
     */
    private boolean builtInAecDisabled = false;
    private boolean builtInNsDisabled = false;

    /**
     * Also decides whether the low sample rate list applies: with external record on, both the 16
     * kHz forcing and the setInputAudioParams early return are skipped.
     */
    private boolean externalRecordEnabled;
    /**
     * Overwritten in start from the current system mode and in resetState from the saved mode, so
     * a setUseCommunicationMode call made before start does not survive into the session.
     */
    private boolean communicationMode = true;

    // -1: not set, 0: forced off, 1: forced on
    private int speakerphoneOverride = -1;

    private JavaAudioDeviceModule audioDeviceModule;

    /**
     * Matched against Build.MODEL with an exact, case-sensitive List.contains. On a match, and
     * without external record, the module is built with 16 kHz input and output, and
     * setInputAudioParams is ignored.
     */
    public static final List<String> LOW_SAMPLE_RATE_MODELS = Arrays.asList(
            "MI 8",
            "MI 5s",
            "MI 5s Plus",
            "Nexus 6P",
            "OE106",
            "OPPO R9s",
            "vivo X7",
            "BAH-W09",
            "oi118 V18 Pro",
            "vivo X9s Plus",
            "MI 5X",
            "LLD-AL00",
            "PCRM00",
            "S3",
            "MI CC 9 Meitu Edition",
            "OPPO R9s Plus",
            "HWI-AL00",
            "vivo X21i A",
            "vivo x9puls",
            "SM-G9750",
            "SHT-W09",
            "MI NOTE PRO",
            "vivo X20A",
            "BND-AL10",
            "V1913A",
            "MI PAD 4 PLUS",
            "MI PAD 4",
            "vivo X7Plus",
            "ANE-AL00",
            "vivoY7s",
            "LYA-AL00",
            "V1818CA",
            "Mi Note 3",
            "LLD-AL10",
            "V1901A",
            "vivo X6S A"
    );

    /**
     * The setting may be null, in which case the default route stays SPEAKER_PHONE.
     */
    public static RtcAudioManager create(Context context, QNRTCSetting setting) {
        return new RtcAudioManager(context, setting);
    }

    /**
     * The SCO start path in updateAudioDeviceState and external frame input act only in RUNNING.
     */
    public enum AudioState {
        UNINITIALIZED,
        INITIALIZED,
        STARTED,
        RUNNING
    }

    /**
     * Synchronized with stop and pushExternalAudioFrame, so a push cannot reach a module that
     * start is still wiring up or that stop is releasing.
     */
    public synchronized void start() {
        if (state == AudioState.UNINITIALIZED) {
            RtcLog.error(TAG, "Error: please initialize first");
            return;
        }
        if (state == AudioState.RUNNING) {
            RtcLog.error(TAG, "AudioManager is already active");
            return;
        }
        RtcLog.debug(TAG, "AudioManager starting...");

        previousAudioMode = audioManager.getMode();
        // If the app is already in MODE_IN_COMMUNICATION when start runs, communication mode is
        // used; any other mode, for example MODE_NORMAL, selects MIC capture and MODE_NORMAL
        // below.
        communicationMode = previousAudioMode == AudioManager.MODE_IN_COMMUNICATION;

        // A new module is built on every start, and stop releases it. The error callback inside it
        // is also new each time.
        audioDeviceModule = createAudioDeviceModule();

        // Must follow module creation because it reads the format from the module. The capture and
        // source callbacks pass this format to every listener.
        updateAudioFormat();
        audioDeviceModule.enableExternalAudioRecord(externalRecordEnabled);

        micSourceCallback = new MicSourceCallback();
        audioDeviceModule.setMicrophoneAudioSourceCallback(micSourceCallback);
        sourceCallback = new SourceCallback();
        audioDeviceModule.setAudioSourceCallback(sourceCallback);
        playDataCallback = new PlayDataCallback();
        audioDeviceModule.setPlayDataCallback(playDataCallback);

        // STARTED, not RUNNING, so an updateAudioDeviceState run from inside start never begins a
        // Bluetooth SCO connection.
        state = AudioState.STARTED;

        wiredHeadsetConnected = detectWiredHeadset();

        // Starting from NONE makes the first real selection differ from the current one, so
        // setAudioDeviceInternal always reports it and notifies the listener.
        selectedDevice = QNAudioDevice.NONE;
        // Store current audio state so it can be restored in resetState().
        savedSpeakerphoneOn = audioManager.isSpeakerphoneOn();
        savedMicrophoneMute = audioManager.isMicrophoneMute();

        // Re-applied here so the chosen mode is active even when the saved mode was something
        // else.
        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);

        // Always disable microphone mute during a WebRTC call.
        applyMicrophoneMute(false);

        // Cleared so devices left from a previous session cannot satisfy the availability check
        // before updateAudioDeviceState fills the set again.
        availableDevices.clear();

        // Start Bluetooth; without it, select the audio device right away.
        bluetoothManager.start();
        RtcLog.debug(TAG, "bluetooth enabled : " + bluetoothManager.isBluetoothEnabled());
        // With Bluetooth enabled, selection waits for BluetoothCallback, which calls
        // updateAudioDeviceState on service or headset changes.
        if (!bluetoothManager.isBluetoothEnabled()) {
            // Without Bluetooth no callback will arrive, so the route is chosen immediately, from
            // the wired headset and telephony state.
            updateAudioDeviceState();
        }

        // Register receiver for broadcast intents related to adding/removing a
        // wired headset.
        registerReceiver(wiredHeadsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        RtcLog.debug(TAG, "AudioManager started");
    }

    /**
     * Each call creates a fresh RecordErrorCallback, so a microphone event listener registered in
     * an earlier session, or before start, is not carried over.
     */
    private JavaAudioDeviceModule createAudioDeviceModule() {
        recordErrorCallback = new RecordErrorCallback();
        // In communication mode capture uses the VOICE_COMMUNICATION source; otherwise it uses the
        // plain MIC source.
        JavaAudioDeviceModule.Builder builder = JavaAudioDeviceModule.builder(context)
                .setUseCommunicationMode(communicationMode)
                .setAudioSource(communicationMode ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC)
                .setAudioRecordEventListener(new RecordEventListener())
                .setAudioRecordErrorCallback(recordErrorCallback)
                .setAudioTrackEventListener(new TrackEventListener())
                .setAudioTrackErrorCallback(new TrackErrorCallback());

        if (builtInAecDisabled) {
            RtcLog.warning(TAG, "Disable built-in AEC even if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(false);
        } else {
            RtcLog.debug(TAG, "Enable built-in AEC if device supports it");
            builder.setUseHardwareAcousticEchoCanceler(true);
        }

        if (builtInNsDisabled) {
            RtcLog.warning(TAG, "Disable built-in NS even if device supports it");
            builder.setUseHardwareNoiseSuppressor(false);
        } else {
            RtcLog.debug(TAG, "Enable built-in NS if device supports it");
            builder.setUseHardwareNoiseSuppressor(true);
        }

        // For example, on a listed model with external record off, both directions run at 16000
        // Hz. With external record on, the module keeps its default rates.
        if (LOW_SAMPLE_RATE_MODELS.contains(Build.MODEL) && !externalRecordEnabled) {
            RtcLog.warning(TAG, "use low audio sample rate (16kHz) on " + Build.MODEL);
            builder.setInputSampleRate(16000);
            builder.setOutputSampleRate(16000);
        } else {
            RtcLog.debug(TAG, "use default audio sample rate on " + Build.MODEL);
        }

        // The cast relies on the builder returning a JavaAudioDeviceModule.
        return (JavaAudioDeviceModule) builder.createAudioDeviceModule();
    }

    public void setExternalAudioRecordEnabled(boolean enabled) {
        // Once started, switching to RUNNING enables SCO handling in updateAudioDeviceState and
        // lets pushExternalAudioFrame reach the module. Before start the state stays, so start
        // still runs.
        if (state == AudioState.STARTED) {
            state = AudioState.RUNNING;
        }
        externalRecordEnabled = enabled;

        // Before start there is no module; start applies the stored flag right after it builds
        // one.
        if (audioDeviceModule != null) {
            audioDeviceModule.enableExternalAudioRecord(externalRecordEnabled);
        }
    }

    public void setUseCommunicationMode(boolean useCommunication) {
        RtcLog.debug(TAG, "setUseCommunicationMode : " + useCommunication);
        // As in setExternalAudioRecordEnabled, RUNNING follows only a start.
        if (state == AudioState.STARTED) {
            state = AudioState.RUNNING;
        }
        communicationMode = useCommunication;
        // The system mode changes at once, even before start, but start later replaces it based on
        // the mode it finds.
        audioManager.setMode(communicationMode ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);

        if (audioDeviceModule != null) {
            audioDeviceModule.setUseCommunicationMode(communicationMode);
        }

        // When Bluetooth is enabled but its service is not connected yet, routing is deferred to
        // BluetoothCallback.onServiceConnectStateChanged.
        if (!bluetoothManager.isBluetoothEnabled() || bluetoothManager.isServiceConnected()) {
            updateAudioDeviceState();
        }
    }

    public void setInputAudioParams(int sampleRate, int channel) {
        // The low-rate models keep their forced 16 kHz, so the requested rate and channel count
        // are dropped here.
        if (LOW_SAMPLE_RATE_MODELS.contains(Build.MODEL) && !externalRecordEnabled) {
            RtcLog.warning(TAG, "Should use low audio sample rate (16kHz) on " + Build.MODEL);
            return;
        }

        // Before start there is no module; start reads the format once it creates one.
        if (audioDeviceModule != null) {
            audioDeviceModule.setInputAudioParams(sampleRate, channel);
            // Refreshed so later capture frames report the new rate and channel count to
            // listeners.
            updateAudioFormat();
        }
    }

    public JavaAudioDeviceModule getAudioDeviceModule() {
        return audioDeviceModule;
    }

    /**
     * Null until the first start builds a module and reads its format.
     */
    public QNAudioFormat getAudioFormat() {
        return audioFormat;
    }

    public void resetState() {
        RtcLog.debug(TAG, "resetState");
        // Restore previously stored audio states. A stopped manager stays UNINITIALIZED, so a
        // second stop returns early.
        if (state == AudioState.RUNNING) {
            state = AudioState.STARTED;
        }

        // These run in any state; stop reaches here after setting UNINITIALIZED.
        applySpeakerphone(savedSpeakerphoneOn);
        applyMicrophoneMute(savedMicrophoneMute);

        audioManager.setMode(previousAudioMode);
        // Keeps communicationMode in line with the restored mode, so the next module built matches
        // it.
        communicationMode = previousAudioMode == AudioManager.MODE_IN_COMMUNICATION;

        // Any active SCO link is dropped, so audio returns to the device's own route.
        bluetoothManager.stopScoAudio();
    }

    /**
     * Only STARTED or RUNNING may stop. After stop the manager is UNINITIALIZED, and start then
     * rejects it, so a new instance is needed.
     */
    public synchronized void stop() {
        RtcLog.debug(TAG, "AudioManager stop");
        if (state != AudioState.RUNNING && state != AudioState.STARTED) {
            RtcLog.error(TAG, "Trying to stop AudioManager in incorrect state: " + state);
            return;
        }
        // Set before teardown, so an updateAudioDeviceState run from a headset or Bluetooth
        // callback during teardown cannot start SCO.
        state = AudioState.UNINITIALIZED;

        unregisterReceiver(wiredHeadsetReceiver);
        bluetoothManager.stop();
        // The silent track is released before resetState drops SCO and restores the mode.
        stopDummyAudioTrack();

        resetState();

        // With these two callbacks cleared, the capture gain, capture listener and source listener
        // methods become no-ops until the next start.
        audioDeviceModule.setMicrophoneAudioSourceCallback(null);
        audioDeviceModule.setAudioSourceCallback(null);
        micSourceCallback = null;
        sourceCallback = null;

        audioDeviceModule.release();

        RtcLog.debug(TAG, "AudioManager stopped");
    }

    /**
     * Rebuilds the available set and selects one route. Example: no Bluetooth, no headset,
     * telephony present, no override, default SPEAKER_PHONE gives {SPEAKER_PHONE, EARPIECE} and
     * selects SPEAKER_PHONE. With default EARPIECE on a device without telephony, the set is
     * {SPEAKER_PHONE} and the fallback picks SPEAKER_PHONE. A successful SCO start returns early
     * and leaves the selection to onScoAudioConnectStateChanged.
     */
    public void updateAudioDeviceState() {
        RtcLog.warning(TAG, "updateAudioDeviceState()");
        if (bluetoothManager.getState() == BluetoothState.HEADSET_UNAVAILABLE
                || bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING) {
            // In these two states the Bluetooth manager refreshes its view of the headset before
            // the state is read again below.
            bluetoothManager.updateDevice();
        }
        RtcLog.debug(TAG, "Bluetooth state : " + bluetoothManager.getState());

        // Update the set of available audio devices.
        Set<QNAudioDevice> newAudioDevices = new HashSet<>();
        // Bluetooth counts as available while SCO is connected or connecting, or while a headset
        // is present without SCO.
        if (bluetoothManager.getState() == BluetoothState.SCO_CONNECTED
                || bluetoothManager.getState() == BluetoothState.SCO_CONNECTING
                || bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE) {
            newAudioDevices.add(QNAudioDevice.BLUETOOTH);
        }

        // With a headset plugged in, the earpiece is never offered, and the speaker is offered
        // only when the user forced it on.
        if (wiredHeadsetConnected) {
            newAudioDevices.add(QNAudioDevice.WIRED_HEADSET);
            if (speakerphoneOverride == 1) {
                newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            }
        } else {
            newAudioDevices.add(QNAudioDevice.SPEAKER_PHONE);
            if (hasTelephonyFeature()) {
                newAudioDevices.add(QNAudioDevice.EARPIECE);
            }
        }
        // Update the existing set of audio devices.
        availableDevices = newAudioDevices;

        // Need to start Bluetooth if it is available and the speakerphone is not forced.
        boolean needBluetoothAudioStart =
                bluetoothManager.getState() == BluetoothState.HEADSET_AVAILABLE
                        && speakerphoneOverride != 1;
        // A connection in flux, either connecting or disconnecting, is torn down unless the
        // speaker is forced.
        final boolean needBluetoothAudioStop =
                (bluetoothManager.getState() == BluetoothState.SCO_DISCONNECTING
                        || bluetoothManager.getState() == BluetoothState.SCO_CONNECTING
                )
                        && speakerphoneOverride != 1;

        // SCO is started or stopped only in RUNNING. A forced speaker leaves any SCO link alone
        // here; setSpeakerphoneOn stops it instead.
        if (state == AudioState.RUNNING && speakerphoneOverride != 1) {
            // Start or stop Bluetooth SCO connection given states set earlier.
            if (needBluetoothAudioStop) {
                bluetoothManager.stopScoAudio();
                // Refreshes the Bluetooth device view after stopping SCO, so the selection below
                // sees the new state.
                bluetoothManager.updateDevice();
            } else if (needBluetoothAudioStart) {
                // Attempt to start Bluetooth SCO audio.
                if (!bluetoothManager.startScoAudio()) {
                    RtcLog.info(TAG, "startScoAudio failed");
                    // Without SCO the Bluetooth route cannot be used, so it is dropped and
                    // selection falls through to the other devices.
                    availableDevices.remove(QNAudioDevice.BLUETOOTH);
                } else {
                    // SCO is now connecting; the route switches to Bluetooth when the connect
                    // callback arrives.
                    return;
                }
            }
        } else {
            RtcLog.info(TAG, "Audio manager state : " + state + " ForceToSpeakerphone : " + (speakerphoneOverride == 1));
        }

        // Update selected audio device.
        QNAudioDevice newAudioDevice = defaultAudioDevice;
        // Priority is: forced speaker, then a connected Bluetooth device, then the wired headset,
        // then forced earpiece, then the default route. Example: a wired headset with the earpiece
        // forced selects WIRED_HEADSET.
        if (speakerphoneOverride == 1) {
            RtcLog.debug(TAG, "use audio route to speakerphone.");
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        } else if (bluetoothManager.isBluetoothConnected()) {
            RtcLog.debug(TAG, "has bluetooth connected.");
            newAudioDevice = QNAudioDevice.BLUETOOTH;
        } else if (wiredHeadsetConnected) {
            RtcLog.debug(TAG, "has wiredHeadset connected.");
            newAudioDevice = QNAudioDevice.WIRED_HEADSET;
        } else if (speakerphoneOverride == 0) {
            RtcLog.debug(TAG, "use audio route to earpiece.");
            newAudioDevice = QNAudioDevice.EARPIECE;
        } else {
            // Use default setting.
            RtcLog.debug(TAG, "use default audio output.");
        }
        // Without the telephony feature there is no earpiece; the speaker stands in for it.
        if (!availableDevices.contains(newAudioDevice)) {
            newAudioDevice = QNAudioDevice.SPEAKER_PHONE;
        }

        // The availability fallback above guarantees the target is in availableDevices, as
        // setAudioDeviceInternal asserts.
        setAudioDeviceInternal(newAudioDevice);

        RtcLog.debug(TAG, "update QNAudioDevice state done");
    }

    private RtcAudioManager(Context context, QNRTCSetting setting) {
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothManager = BluetoothManager.create(context, new BluetoothCallback());

        if (null != setting) {
            // Only the default route is taken from the setting. It is used when nothing of higher
            // priority applies in updateAudioDeviceState.
            setDefaultAudioRouteToSpeakerphone(setting.isDefaultAudioRouteToSpeakerphone());
        }

        wiredHeadsetReceiver = new WiredHeadsetReceiver();
        // The receiver is created once here and registered and unregistered on each start and
        // stop.
        state = AudioState.INITIALIZED;

        RtcLog.info(TAG, "Default QNAudioDevice: " + defaultAudioDevice);
    }

    /**
     * Has effect only while a session's error callback exists, that is, from start on. An earlier
     * call is not remembered.
     */
    public void setMicrophoneEventListener(QNMicrophoneEventListener listener) {
        if (recordErrorCallback != null) {
            recordErrorCallback.setListener(listener);
        }
    }

    /**
     * The gain is applied to microphone frames only when it lies outside 0.99 to 1, so for example
     * 0.995 is treated as unity.
     */
    public void setCaptureGain(double gain) {
        synchronized (sourceLock) {
            if (micSourceCallback != null) {
                micSourceCallback.setVolumeScale(gain);
            }
        }
    }

    public void addCaptureFrameListener(QNAudioFrameListener listener) {
        synchronized (sourceLock) {
            if (micSourceCallback != null) {
                micSourceCallback.addFrameListener(listener);
            }
        }
    }

    public void removeCaptureFrameListener(QNAudioFrameListener listener) {
        synchronized (sourceLock) {
            if (micSourceCallback != null) {
                micSourceCallback.removeFrameListener(listener);
            }
        }
    }

    /**
     * The listener list takes sourceLock itself, so it is serialized with frame delivery.
     */
    public void addSourceFrameListener(QNAudioFrameListener listener) {
        if (sourceCallback != null) {
            sourceCallback.addListener(listener);
        }
    }

    public void removeSourceFrameListener(QNAudioFrameListener listener) {
        if (sourceCallback != null) {
            sourceCallback.removeListener(listener);
        }
    }

    public void addPlayFrameListener(QNAudioFrameListener listener) {
        if (playDataCallback != null) {
            playDataCallback.addListener(listener);
        }
    }

    public void removePlayFrameListener(QNAudioFrameListener listener) {
        if (playDataCallback != null) {
            playDataCallback.removeListener(listener);
        }
    }


    /**
     * Requires the module that start creates.
     */
    public void setSpeakerMute(boolean mute) {
        audioDeviceModule.setSpeakerMute(mute);
    }

    public void setAudioDeviceListener(AudioDeviceListener listener) {
        audioDeviceListener = listener;
    }

    /**
     * Frames are handed to the module only in RUNNING, which setExternalAudioRecordEnabled or
     * setUseCommunicationMode enter after start. In other states they are dropped.
     */
    public synchronized void pushExternalAudioFrame(byte[] bytes) {
        if (state == AudioState.RUNNING) {
            audioDeviceModule.inputExternalAudioFrame(bytes);
        }
    }

    /**
     * Returns 0 before start and after stop, when there is no microphone callback; otherwise it
     * returns the level from the most recent capture frame.
     */
    public float getRecordVolume() {
        return micSourceCallback != null ? (float) micSourceCallback.getVolumeLevel() : 0;
    }

    /**
     * Applies the speakerphone flag for the route on every call, but reports a device change and
     * notifies the listener only when the route differs from the last one.
     */
    private void setAudioDeviceInternal(QNAudioDevice device) {
        RtcLog.info(TAG, "setAudioDeviceInternal(device=" + device + ")");
        Assertions.checkState(availableDevices.contains(device));
        if (device == QNAudioDevice.NONE) {
            RtcLog.error(TAG, "Invalid audio device selection");
            return;
        }

        // Only SPEAKER_PHONE turns the speakerphone on; every other route turns it off.
        applySpeakerphone(device == QNAudioDevice.SPEAKER_PHONE);

        if (selectedDevice != device) {
            selectedDevice = device;
            // The reported name is the enum name, with the Bluetooth device name appended after a
            // colon for BLUETOOTH.
            QNRTCNative.reportPlatformEvent(PlatformEvent.PlatformEventType.DeviceChanged,
                    new PlatformEvent.EventDeviceChanged(PlatformEvent.EventDeviceChanged.MICROPHONE,
                            selectedDevice.name() + (selectedDevice == QNAudioDevice.BLUETOOTH ? ":" + bluetoothManager.getDeviceName() : "")));
            if (audioDeviceListener != null) {
                audioDeviceListener.onAudioDeviceChanged(device);
            }
        }
    }

    /**
     * Calls AudioManager only when the flag actually differs, so repeated route updates make no
     * redundant system calls.
     */
    private void applySpeakerphone(boolean on) {
        if (audioManager.isSpeakerphoneOn() != on) {
            audioManager.setSpeakerphoneOn(on);
        }
    }

    /**
     * The channel count is 2 when the module records stereo and 1 otherwise. The module's format
     * value is multiplied by 8 to give bits per sample, so a value of 2 yields 16.
     */
    private void updateAudioFormat() {
        audioFormat = new QNAudioFormat(audioDeviceModule.isUseInputStereo() ? 2 : 1,
                audioDeviceModule.getInputSamplerate(),
                audioDeviceModule.getAudioFormat() * 8);
        RtcLog.info(TAG, "reset audio record format : " + audioFormat.toString());
    }

    // Plays silence while Bluetooth SCO is on and neither WebRTC record nor track is initialized.
    private void startDummyAudioTrack() {
        // Also returns when the API level is Q or lower. Any of these four conditions leaves the
        // track untouched.
        synchronized (dummyTrackLock) {
            if (!audioManager.isBluetoothScoOn()
                    || Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q
                    || recordInitialized
                    || trackInitialized) {
                return;
            }

            RtcLog.info(TAG, "Create dummy AudioTrack");

            // Uses the format read at start, so the silent stream matches the capture rate and
            // channel count.
            int sampleRate = audioFormat.getSampleRate();
            int channels = audioFormat.getChannels();
            int channelConfig = (channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO);
            int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
            // An existing track is reused and only restarted, so repeated SCO connects do not
            // create new tracks.
            if (dummyAudioTrack == null) {
                dummyAudioTrack = new AudioTrack(
                        new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build(),
                        new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT).setSampleRate(sampleRate)
                                .setChannelMask(channelConfig)
                                .build(),
                        minBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
            }

            dummyAudioTrack.play();

            // The writer thread is created lazily and ended by stopDummyAudioTrack quitting its
            // looper.
            if (dummyTrackHandler == null) {
                HandlerThread thread = new HandlerThread("DummyAudioTrack");
                thread.start();
                dummyTrackHandler = new Handler(thread.getLooper());
            }

            // Each tick writes one minimum-size buffer of silence and reposts itself every 50 ms.
            // The loop ends once the track is released or stops playing.
            dummyTrackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (dummyTrackLock) {
                        if (dummyAudioTrack == null) {
                            return;
                        }

                        if (dummyAudioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                            RtcLog.debug(TAG, "Dummy AudioTrack is not playing");
                            return;
                        }

                        // A new Java byte array is zero-filled, which is silence in 16-bit PCM.
                        byte[] trackData = new byte[minBufferSize];
                        dummyAudioTrack.write(trackData, 0, minBufferSize);
                        dummyTrackHandler.postDelayed(this, 50);
                    }
                }
            });
        }
    }

    private void stopDummyAudioTrack() {
        synchronized (dummyTrackLock) {
            if (dummyAudioTrack == null) {
                return;
            }
            RtcLog.info(TAG, "Release dummy AudioTrack");

            // stop is called only while playing; release follows in every case.
            if (dummyAudioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                dummyAudioTrack.stop();
            }

            dummyAudioTrack.release();
            dummyAudioTrack = null;

            if (dummyTrackHandler != null) {
                // Quitting the looper ends the writer thread and drops any tick still queued.
                dummyTrackHandler.getLooper().quit();
                dummyTrackHandler = null;
            }
        }
    }

    /**
     * Affects only later updateAudioDeviceState calls; the current route is not changed here.
     */
    public void setDefaultAudioRouteToSpeakerphone(boolean speakerphone) {
        defaultAudioDevice = speakerphone ? QNAudioDevice.SPEAKER_PHONE : QNAudioDevice.EARPIECE;
    }

    public void setSpeakerphoneOn(boolean on) {
        RtcLog.info(TAG, "setSpeakerphoneOn " + on);
        // This is a user override, and it persists across updateAudioDeviceState calls. It takes
        // priority over Bluetooth and the wired headset when set to 1.
        speakerphoneOverride = on ? 1 : 0;

        // When the speaker is forced while SCO is on, only SCO is stopped; routing is redone by
        // onScoAudioConnectStateChanged(false), which calls updateAudioDeviceState.
        if (on && audioManager.isBluetoothScoOn()) {
            bluetoothManager.stopScoAudio();
        } else {
            updateAudioDeviceState();
        }
    }

    private void applyMicrophoneMute(boolean on) {
        if (audioManager.isMicrophoneMute() != on) {
            audioManager.setMicrophoneMute(on);
        }
    }

    /**
     * Without the telephony feature, EARPIECE is never added to the available set.
     */
    private boolean hasTelephonyFeature() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Used only at start; afterwards the plug broadcasts keep the flag current.
     */
    @SuppressWarnings("deprecation")
    private boolean detectWiredHeadset() {
        // Below Android M the deprecated isWiredHeadsetOn query is the only source. From M on, the
        // output and input devices are scanned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return audioManager.isWiredHeadsetOn();
        } else {
            final AudioDeviceInfo[] devices = audioManager.getDevices(AudioManager.GET_DEVICES_ALL);
            for (AudioDeviceInfo device : devices) {
                final int type = device.getType();
                if (type == AudioDeviceInfo.TYPE_WIRED_HEADSET) {
                    RtcLog.debug(TAG, "mHasWiredHeadset: found wired headset");
                    return true;
                } else if (type == AudioDeviceInfo.TYPE_USB_DEVICE) {
                    RtcLog.debug(TAG, "mHasWiredHeadset: found USB audio device");
                    return true;
                }
            }
            return false;
        }
    }

    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        context.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    /**
     * ACTION_HEADSET_PLUG is a sticky broadcast, so registering in start delivers the current plug
     * state at once.
     */
    private class WiredHeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            RtcLog.debug(TAG, "WiredHeadsetReceiver - onReceive()");
            // A missing "state" extra reads as 0 and counts as unplugged; only the value 1 means
            // plugged.
            int plugState = intent.getIntExtra("state", 0);
            boolean hasWiredHeadset = (plugState == 1);
            // Routing is redone only when the plug state actually changes, so a sticky delivery
            // that matches the detected state does nothing.
            if (wiredHeadsetConnected != hasWiredHeadset) {
                wiredHeadsetConnected = hasWiredHeadset;
                updateAudioDeviceState();
            }
        }
    }

    /**
     * Every Bluetooth service, headset or SCO change drives routing through this class.
     */
    private class BluetoothCallback implements BluetoothManager.BluetoothStateListener {

        @Override
        public void onServiceConnectStateChanged(boolean connected) {
            RtcLog.debug(TAG, "onServiceConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }

        @Override
        public void onBluetoothHeadsetConnectStateChanged(boolean connected) {
            RtcLog.debug(TAG, "onBluetoothHeadsetConnectStateChanged : " + connected);
            updateAudioDeviceState();
        }

        @Override
        public void onScoAudioConnectStateChanged(boolean connected) {
            RtcLog.debug(TAG, "onScoAudioConnectStateChanged : " + connected);
            if (connected) {
                // Starts silence only when the module holds neither a record nor a track, as
                // startDummyAudioTrack checks.
                startDummyAudioTrack();
                // BLUETOOTH is added before selecting it so the availability check in
                // setAudioDeviceInternal passes.
                availableDevices.add(QNAudioDevice.BLUETOOTH);
                // An SCO connect switches straight to Bluetooth without a full
                // updateAudioDeviceState.
                if (QNAudioDevice.BLUETOOTH != selectedDevice) {
                    setAudioDeviceInternal(QNAudioDevice.BLUETOOTH);
                }
            } else {
                // Silence stops before routing is recomputed from the new Bluetooth state.
                stopDummyAudioTrack();
                updateAudioDeviceState();
            }
        }
    }

    /**
     * Each playback buffer is offered to every registered listener in order, under playLock.
     */
    private class PlayDataCallback implements JavaAudioDeviceModule.AudioDataCallback {
        private final List<QNAudioFrameListener> listeners = new ArrayList<>();

        void addListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                listeners.add(listener);
            }
        }

        void removeListener(QNAudioFrameListener listener) {
            synchronized (playLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioDataAvailable(
                ByteBuffer srcBuffer, int size, int bitsPerSample, int sampleRate,
                int numberOfChannels, long tsInNanoTime) {
            synchronized (playLock) {
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(srcBuffer, size, bitsPerSample,
                            sampleRate, numberOfChannels);
                    // Rewinding after each listener lets the next listener read the buffer from
                    // its start.
                    srcBuffer.rewind();
                }
            }
        }
    }

    /**
     * addFrameListener, removeFrameListener and setVolumeScale take no lock of their own; the
     * outer class calls them while holding sourceLock, which also guards frame delivery.
     */
    private class MicSourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        private final List<QNAudioFrameListener> frameListeners = new ArrayList<>();
        private double volumeScale = 1.0;
        /**
         * Volatile because getRecordVolume reads it from threads other than the capture thread.
         */
        private volatile double volumeLevel = 1.0;
        private QNTrack track;
        private QNAudioVolumeCallback volumeCallback;

        void addFrameListener(QNAudioFrameListener listener) {
            frameListeners.add(listener);
        }

        void removeFrameListener(QNAudioFrameListener listener) {
            frameListeners.remove(listener);
        }

        void setVolumeScale(double scale) {
            volumeScale = scale;
        }

        double getVolumeLevel() {
            return volumeLevel;
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int bytesRead, long captureTimeNs) {
            synchronized (sourceLock) {
                byteBuffer.rewind();
                // The gain is applied in place, so listeners and the level measurement below both
                // see the scaled samples.
                if (volumeScale < 0.99f || volumeScale > 1f) {
                    AudioUtils.applyGain(byteBuffer, bytesRead, volumeScale);
                    byteBuffer.rewind();
                }
                for (QNAudioFrameListener listener : frameListeners) {
                    listener.onAudioFrameAvailable(byteBuffer, bytesRead,
                            audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
                // The frame is copied into an array to measure its level, and the result is scaled
                // by a fixed divisor. The buffer is rewound afterwards so the module reads the
                // frame from its start.
                byte[] srcBuffer = new byte[bytesRead];
                byteBuffer.get(srcBuffer, 0, bytesRead);
                volumeLevel = AudioUtils.measureLevel(srcBuffer) / 39.11730073691797;
                byteBuffer.rewind();
                // volumeCallback and track are fields of this class; the callback is invoked only
                // when it is non-null.
                if (volumeCallback != null) {
                    volumeCallback.onVolumeChanged(track, volumeLevel);
                }
            }
        }
    }

    /**
     * Fans source frames out to listeners with the session audio format, without gain or level
     * measurement.
     */
    private class SourceCallback implements JavaAudioDeviceModule.AudioSourceCallback {
        private final List<QNAudioFrameListener> listeners = new ArrayList<>();

        void addListener(QNAudioFrameListener listener) {
            synchronized (sourceLock) {
                listeners.add(listener);
            }
        }

        void removeListener(QNAudioFrameListener listener) {
            synchronized (sourceLock) {
                listeners.remove(listener);
            }
        }

        @Override
        public void onAudioSourceAvailable(ByteBuffer byteBuffer, int bytesRead, long captureTimeNs) {
            synchronized (sourceLock) {
                byteBuffer.rewind();
                for (QNAudioFrameListener listener : listeners) {
                    listener.onAudioFrameAvailable(byteBuffer, bytesRead,
                            audioFormat.getBitsPerSample(), audioFormat.getSampleRate(), audioFormat.getChannels());
                    byteBuffer.rewind();
                }
            }
        }
    }

    /**
     * While WebRTC holds an AudioRecord, no silent track is needed; once it releases it, silence
     * may resume if SCO is on.
     */
    private class RecordEventListener implements JavaAudioDeviceModule.AudioRecordEventListener {

        @Override
        public void onWebRtcAudioRecordInitDone() {
            RtcLog.debug(TAG, "onWebRtcAudioRecordInitDone");
            recordInitialized = true;
            stopDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioRecordReleased() {
            RtcLog.debug(TAG, "onWebRtcAudioRecordReleased");
            recordInitialized = false;
            startDummyAudioTrack();
        }
    }

    private class RecordErrorCallback implements JavaAudioDeviceModule.AudioRecordErrorCallback {
        private QNMicrophoneEventListener listener;

        public void setListener(QNMicrophoneEventListener listener) {
            this.listener = listener;
        }

        /**
         * An init failure maps to ERROR_MIC_INIT_FAILED, while start and runtime failures map to
         * ERROR_MIC_CAPTURE_FAILED. Each error is also reported to the native layer whether or not
         * a listener is set.
         */
        @Override
        public void onWebRtcAudioRecordInitError(String errorMessage) {
            RtcLog.error(TAG, "Audio record init error : " + errorMessage);
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_MIC_INIT_FAILED, errorMessage);
            }
            QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_INIT_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordStartError(
                JavaAudioDeviceModule.AudioRecordStartErrorCode errorCode, String errorMessage) {
            RtcLog.error(TAG, "Audio record start error : [" + errorCode + ", " + errorMessage + "]");
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage);
            }
            QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage));
        }

        @Override
        public void onWebRtcAudioRecordError(String errorMessage) {
            RtcLog.error(TAG, "Audio record  error : " + errorMessage);
            if (listener != null) {
                listener.onError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage);
            }
            QNRTCNative.reportSdkError(new PlatformEvent.EventSDKError(QNErrorCode.ERROR_MIC_CAPTURE_FAILED, errorMessage));
        }
    }

    /**
     * Mirrors RecordEventListener for the playback track; both flags must be false before silence
     * plays.
     */
    private class TrackEventListener implements JavaAudioDeviceModule.AudioTrackEventListener {

        @Override
        public void onWebRtcAudioTrackInitDone() {
            RtcLog.debug(TAG, "onWebRtcAudioTrackInitDone");
            trackInitialized = true;
            stopDummyAudioTrack();
        }

        @Override
        public void onWebRtcAudioTrackReleased() {
            RtcLog.debug(TAG, "onWebRtcAudioTrackReleased");
            trackInitialized = false;
            startDummyAudioTrack();
        }
    }

    /**
     * Track errors are only logged; no listener or native report is involved.
     */
    private class TrackErrorCallback implements JavaAudioDeviceModule.AudioTrackErrorCallback {

        @Override
        public void onWebRtcAudioTrackInitError(String errorMessage) {
            RtcLog.error(TAG, "Audio track init error : " + errorMessage);
        }

        @Override
        public void onWebRtcAudioTrackStartError(
                JavaAudioDeviceModule.AudioTrackStartErrorCode errorCode, String errorMessage) {
            RtcLog.error(TAG, "Audio track start error : [" + errorCode + ", " + errorMessage + "]");
        }

        @Override
        public void onWebRtcAudioTrackError(String errorMessage) {
            RtcLog.error(TAG, "Audio track error : " + errorMessage);
        }
    }
}
