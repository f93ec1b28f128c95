/*
 * Groups the integer error codes the SDK reports, sorted into number bands. The 21xxx codes cover
 * client state, connection and fatal errors, and 22xxx covers audio mixing. The 23xxx codes cover
 * camera and microphone devices, and 10xxx covers token, room, player and publish results. The
 * 20xxx codes cover signalling, HTTP and peer-connection failures, and 24xxx covers relay. Callers
 * compare a reported code against these constants.
 */
package com.qiniu.droid.rtc;

public class QNErrorCode {
    /**
     * Zero is the only non-error value here. Every other constant is a nonzero code.
     */
    public static final int SUCCESS = 0;

    public static final int ERROR_AUTH_FAILED = 21001;
    public static final int ERROR_INVALID_STATE = 21002;
    public static final int ERROR_RECONNECT_FAILED = 21003;
    public static final int ERROR_NETWORK_TIMEOUT = 21004;
    public static final int ERROR_FATAL = 21005;

    /**
     * Audio mixing failures run from 22001 to 22005, one per stage: resampler creation, locating
     * the audio, I/O, decoding and seeking.
     */
    public static final int ERROR_AUDIO_MIXING_RESAMPLE_CREATE_FAILED = 22001;
    public static final int ERROR_AUDIO_MIXING_AUDIO_NOT_FOUND = 22002;
    public static final int ERROR_AUDIO_MIXING_IO_EXCEPTION = 22003;
    public static final int ERROR_AUDIO_MIXING_DECODER_EXCEPTION = 22004;
    public static final int ERROR_AUDIO_MIXING_SEEK_FAILED = 22005;

    //video device error
    public static final int ERROR_DEVICE_CAMERA = 23001;
    public static final int ERROR_DEVICE_CAMERA_EVICTED = 23002;

    //audio device error
    public static final int ERROR_MIC_INIT_FAILED = 23006;
    public static final int ERROR_MIC_CAPTURE_FAILED = 23007;

    /**
     * Codes in the 10xxx band share one space across tokens, rooms, players, permissions, server
     * state and publish/subscribe entities.
     */
    public static final int ERROR_TOKEN_ERROR = 10001;
    public static final int ERROR_TOKEN_EXPIRED = 10002;

    public static final int ERROR_RECONNECT_TOKEN_ERROR = 10004;
    public static final int ERROR_ROOM_CLOSED = 10005;
    public static final int ERROR_KICKED_OUT_OF_ROOM = 10006;
    public static final int ERROR_ROOM_FULL = 10011;
    public static final int ERROR_ROOM_NOT_EXIST = 10012;
    public static final int ERROR_PLAYER_NOT_EXIST = 10021;
    public static final int ERROR_PLAYER_ALREADY_EXIST = 10022;
    public static final int ERROR_NO_PERMISSION = 10051;
    public static final int ERROR_SERVER_UNAVAILABLE = 10052;
    public static final int ERROR_INVALID_PARAMETER = 10053;
    public static final int ERROR_MEDIA_CAP_NOT_SUPPORT = 10054;
    public static final int ERROR_SERVER_BLOCK_TRY_LATER = 10055;
    public static final int ERROR_PUBLISHER_NOT_EXIST = 10061;
    public static final int ERROR_SUBSCRIBER_NOT_EXIST = 10062;
    public static final int ERROR_MULTI_MASTER_VIDEO_OR_AUDIO = 10063;
    public static final int ERROR_PUBLISH_TRACK_FAILED = 10064;

    /**
     * A different value from ERROR_SERVER_ERROR (20400), so checks for a server failure must name
     * the constant they expect.
     */
    public static final int SERVER_ERROR = 10082;

    /**
     * The 201xx codes cover signalling and HTTP transport failures. 20300 is for peer connections,
     * and 20400 is for server errors.
     */
    public static final int ERROR_SIGNAL_IO_EXCEPTION = 20100;
    public static final int ERROR_HTTP_SOCKET_TIMEOUT = 20105;
    public static final int ERROR_HTTP_IO_EXCEPTION = 20106;
    public static final int ERROR_HTTP_RESPONSE_EXCEPTION = 20107;
    public static final int ERROR_ACCESSTOKEN_INVALID = 20110;
    public static final int ERROR_PEERCONNECTION = 20300;
    public static final int ERROR_SERVER_ERROR = 20400;

    /**
     * @hide
     */
    @Deprecated
    public static final int ERROR_PUBLISH_FAIL = 20500;

    /**
     * @hide
     */
    @Deprecated
    public static final int ERROR_SUBSCRIBE_FAIL = 20501;

    //relay start
    public static final int ERROR_RELAY_TOKEN_ERROR = 24000;
    /**
     * The relay codes follow ERROR_RELAY_TOKEN_ERROR consecutively, from 24000 to 24002.
     */
    public static final int ERROR_INVALID_CLIENT_MODE = 24001;
    public static final int ERROR_INVALID_CLIENT_ROLE = 24002;
    //relay stop
}
