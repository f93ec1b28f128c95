/*
 * Five states: startScoAudio moves HEADSET_AVAILABLE to SCO_CONNECTING, the SCO broadcast moves it
 * to SCO_CONNECTED, and stopScoAudio moves it to SCO_DISCONNECTING.
 */
package com.qiniu.droid.rtc.renderer.audio;

/**
 * Bluetooth headset state as BluetoothManager tracks it.
 */
public enum BluetoothState {
    // No headset connected, or the headset service is not bound.
    HEADSET_UNAVAILABLE,
    // A headset is connected but no SCO audio link is up.
    HEADSET_AVAILABLE,
    // SCO was stopped or dropped; the next updateDevice refreshes the state.
    SCO_DISCONNECTING,
    SCO_CONNECTING,
    SCO_CONNECTED
}
