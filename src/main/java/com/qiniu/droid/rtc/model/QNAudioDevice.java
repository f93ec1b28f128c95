package com.qiniu.droid.rtc.model;

/**
 * value() is set explicitly, not taken from the ordinal; NONE is -1 and the devices are 0 to 3.
 */
public enum QNAudioDevice {

    /** Audio device is a loudspeaker on a phone. */
    SPEAKER_PHONE(0),
    /** Audio device is an earpiece on a phone. */
    EARPIECE(1),
    /** Audio device is a wired headset */
    WIRED_HEADSET(2),
    /** Audio device is a Bluetooth headset */
    BLUETOOTH(3),
    /** NONE **/
    NONE(-1),;

    private final int value;

    QNAudioDevice(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
