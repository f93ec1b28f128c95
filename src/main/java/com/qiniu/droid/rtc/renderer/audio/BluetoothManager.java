/*
 * Keeps a small state machine over BluetoothState, driven from three places: the headset profile
 * proxy callbacks, the connection and SCO broadcasts, and calls to startScoAudio and stopScoAudio.
 * start registers the receiver and requests the proxy; updateDevice then reads the first connected
 * headset and whether its audio link is up. SCO moves from HEADSET_AVAILABLE to SCO_CONNECTING,
 * then to SCO_CONNECTED when the SCO broadcast confirms it, and to SCO_DISCONNECTING on stop or
 * drop, where it stays until updateDevice refreshes it. Each change is reported through
 * BluetoothStateListener.
 */
package com.qiniu.droid.rtc.renderer.audio;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.qiniu.droid.rtc.utils.RtcLog;

import java.util.List;

/**
 * Tracks the Bluetooth headset (through the HEADSET profile proxy and its broadcasts) and its SCO
 * audio link, and tells RtcAudioManager about service, headset and SCO changes. Callbacks arrive
 * on the main thread.
 */
class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    // SCO start attempts allowed before a connection succeeds or the headset changes.
    private static final int MAX_SCO_ATTEMPTS = 2;

    interface BluetoothStateListener {
        void onServiceConnectStateChanged(boolean connected);

        void onBluetoothHeadsetConnectStateChanged(boolean connected);

        void onScoAudioConnectStateChanged(boolean connected);
    }

    private final Context context;
    private final AudioManager audioManager;
    private final BluetoothAdapter adapter;
    private final BluetoothStateListener listener;
    private final BroadcastReceiver receiver = new BluetoothReceiver();
    /**
     * Volatile so that callers on other threads see the value the main-thread callbacks last
     * wrote.
     */
    private volatile BluetoothHeadset headset;
    private volatile BluetoothDevice device;
    private volatile BluetoothState state = BluetoothState.HEADSET_UNAVAILABLE;
    /**
     * Reset on any headset connect or disconnect and on a confirmed SCO link; after two unanswered
     * startScoAudio calls, a third returns false.
     */
    private int scoAttempts;
    /**
     * Keeps registerReceiver and unregisterReceiver paired, since unregistering a receiver that is
     * not registered throws.
     */
    private boolean started;

    private final BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            RtcLog.d(TAG, "headset service connected");
            // The proxy was requested for HEADSET, so it is a BluetoothHeadset.
            headset = (BluetoothHeadset) proxy;
            updateDevice();
            listener.onServiceConnectStateChanged(true);
        }

        @Override
        public void onServiceDisconnected(int profile) {
            RtcLog.d(TAG, "headset service disconnected");
            // Runs before the state is reset, because stopScoAudio acts only while the state is
            // SCO_CONNECTING or SCO_CONNECTED.
            stopScoAudio();
            headset = null;
            device = null;
            state = BluetoothState.HEADSET_UNAVAILABLE;
            listener.onServiceConnectStateChanged(false);
        }
    };

    @SuppressWarnings("deprecation")
    private BluetoothManager(Context context, BluetoothStateListener listener) {
        this.context = context;
        this.listener = listener;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Null on a device without Bluetooth; isBluetoothEnabled checks for that before start
        // touches the adapter.
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    static BluetoothManager create(Context context, BluetoothStateListener listener) {
        return new BluetoothManager(context, listener);
    }

    /**
     * Does nothing while Bluetooth is off. Otherwise binds the headset service; when that cannot
     * be requested, the listener hears the service as disconnected right away.
     */
    void start() {
        // started is set only once Bluetooth is on, so a start made while it is off can be retried
        // later.
        if (!isBluetoothEnabled() || started) {
            return;
        }
        started = true;
        IntentFilter filter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        context.registerReceiver(receiver, filter);
        // When the proxy request is refused, the receiver stays registered and started stays true,
        // so stop still unregisters it.
        if (!adapter.getProfileProxy(context, serviceListener, BluetoothProfile.HEADSET)) {
            RtcLog.w(TAG, "getProfileProxy failed");
            listener.onServiceConnectStateChanged(false);
        }
    }

    void stop() {
        if (!started) {
            return;
        }
        started = false;
        // Unregistered first so that no broadcast changes the state during teardown.
        context.unregisterReceiver(receiver);
        stopScoAudio();
        if (headset != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
            headset = null;
        }
        device = null;
        state = BluetoothState.HEADSET_UNAVAILABLE;
    }

    boolean isBluetoothEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    boolean isServiceConnected() {
        return headset != null;
    }

    /**
     * True only once the SCO audio link is up.
     */
    boolean isBluetoothConnected() {
        return state == BluetoothState.SCO_CONNECTED;
    }

    BluetoothState getState() {
        return state;
    }

    String getDeviceName() {
        BluetoothDevice d = device;
        // Empty string when no headset is known.
        return d != null ? d.getName() : "";
    }

    /**
     * Refreshes the device and state from the headset service: the first connected headset,
     * SCO_CONNECTED if its audio link is up, else HEADSET_AVAILABLE; HEADSET_UNAVAILABLE without one.
     */
    void updateDevice() {
        BluetoothHeadset h = headset;
        if (h == null) {
            return;
        }
        try {
            // Reading connected devices and the audio state needs Bluetooth permission; without it
            // the headset counts as unavailable.
            List<BluetoothDevice> devices = h.getConnectedDevices();
            if (devices.isEmpty()) {
                device = null;
                state = BluetoothState.HEADSET_UNAVAILABLE;
            } else {
                device = devices.get(0);
                // Also overwrites SCO_CONNECTING and SCO_DISCONNECTING, so this is how a stopped
                // link returns to HEADSET_AVAILABLE.
                state = h.isAudioConnected(device) ? BluetoothState.SCO_CONNECTED : BluetoothState.HEADSET_AVAILABLE;
            }
        } catch (SecurityException e) {
            RtcLog.w(TAG, "no Bluetooth permission: " + e.getMessage());
            device = null;
            state = BluetoothState.HEADSET_UNAVAILABLE;
        }
        RtcLog.d(TAG, "updateDevice : " + state);
    }

    /**
     * Starts SCO with a headset available. The link is up once onScoAudioConnectStateChanged(true)
     * arrives. Returns false without a headset or after MAX_SCO_ATTEMPTS failed attempts.
     */
    boolean startScoAudio() {
        // After stopScoAudio the state is SCO_DISCONNECTING, so updateDevice must run before SCO
        // can start again.
        if (state != BluetoothState.HEADSET_AVAILABLE || scoAttempts >= MAX_SCO_ATTEMPTS) {
            return false;
        }
        scoAttempts++;
        state = BluetoothState.SCO_CONNECTING;
        audioManager.startBluetoothSco();
        audioManager.setBluetoothScoOn(true);
        return true;
    }

    void stopScoAudio() {
        if (state != BluetoothState.SCO_CONNECTING && state != BluetoothState.SCO_CONNECTED) {
            return;
        }
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        // The state stays here until updateDevice runs; the SCO broadcast does not move it
        // further.
        state = BluetoothState.SCO_DISCONNECTING;
    }

    private class BluetoothReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The SCO state broadcast is sticky, so registering replays the last state; only
            // changes after start are acted on.
            if (isInitialStickyBroadcast()) {
                return;
            }
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction())) {
                int headsetState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
                RtcLog.d(TAG, "headset connection state : " + headsetState);
                // Intermediate connecting and disconnecting states are ignored.
                if (headsetState == BluetoothProfile.STATE_CONNECTED) {
                    scoAttempts = 0;
                    updateDevice();
                    listener.onBluetoothHeadsetConnectStateChanged(true);
                } else if (headsetState == BluetoothProfile.STATE_DISCONNECTED) {
                    stopScoAudio();
                    scoAttempts = 0;
                    updateDevice();
                    listener.onBluetoothHeadsetConnectStateChanged(false);
                }
            } else {
                int scoState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                RtcLog.d(TAG, "SCO audio state : " + scoState + ", " + state);
                if (scoState == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                    // A link reported up without a pending startScoAudio is ignored, and the state
                    // is left unchanged.
                    if (state == BluetoothState.SCO_CONNECTING) {
                        scoAttempts = 0;
                        state = BluetoothState.SCO_CONNECTED;
                        listener.onScoAudioConnectStateChanged(true);
                    }
                } else if (scoState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED
                        && (state == BluetoothState.SCO_CONNECTING || state == BluetoothState.SCO_CONNECTED
                        || state == BluetoothState.SCO_DISCONNECTING)) {
                    state = BluetoothState.SCO_DISCONNECTING;
                    listener.onScoAudioConnectStateChanged(false);
                }
            }
        }
    }
}
