/*
 * Defines plain data holders for reporting events, read from native code through getters marked
 * @CalledByNative. Each holder fixes its values in its constructor. Base info and platform info
 * gather app, device and OS details from the context and Build. Device-changed, SDK-error and
 * API-fired events carry values supplied by the caller. Network-type events map a connection type
 * to a small numeric grade.
 */
package com.qiniu.droid.rtc.qos;

import android.os.Build;

import com.qiniu.droid.rtc.core.QNRTCCore;
import com.qiniu.droid.rtc.utils.Assertions;

import org.webrtc.CalledByNative;
import org.webrtc.NetworkMonitorAutoDetect;

public class PlatformEvent {
    public enum PlatformEventType {
        BaseInfo,
        PlatInfo,
        DeviceChanged,
        NetworkType,
        SDKError,
        APIFired,
    }

    /**
     * The getters return strings captured once at construction, so later changes on the device are
     * not reflected in an existing instance.
     */
    public static class EventBaseInfo {
        @CalledByNative("EventBaseInfo")
        public String getAppVersion() {
            return appVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getBundleId() {
            return bundleId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceId() {
            return deviceId;
        }

        @CalledByNative("EventBaseInfo")
        public String getDeviceModel() {
            return deviceModel;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsPlatform() {
            return osPlatform;
        }

        @CalledByNative("EventBaseInfo")
        public String getOsVersion() {
            return osVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getSdkVersion() {
            return sdkVersion;
        }

        @CalledByNative("EventBaseInfo")
        public String getComponentsVersion() {
            return componentsVersion;
        }

        String appVersion;
        String bundleId;
        String deviceId;
        String deviceModel;
        String osPlatform;
        String osVersion;
        String sdkVersion;
        String componentsVersion;

        /**
         * Three values come from the context held by QNRTCCore; the platform, SDK version and
         * component versions are fixed strings.
         */
        public EventBaseInfo() {
            appVersion = Assertions.getAppVersion(QNRTCCore.getContext());
            bundleId = Assertions.getBundleId(QNRTCCore.getContext());
            deviceId = Assertions.getDeviceId(QNRTCCore.getContext());
            deviceModel = Assertions.getDeviceModel();
            osPlatform = "Android";
            osVersion = Assertions.getOsVersion();
            sdkVersion = "5.1.1";
            componentsVersion = "WebRTC-490e0f14c428;QNDroidRTC-0f0107b";
        }
    }

    /**
     * Reads device values straight from Build: devModel holds the brand and devName the model.
     */
    public static class EventPlatformInfoForConfig {
        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevPlatform() {
            return devPlatform;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevOS() {
            return devOs;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevModel() {
            return devModel;
        }

        @CalledByNative("EventPlatformInfoForConfig")
        public String getDevName() {
            return devName;
        }

        String devPlatform;
        String devOs;
        String devModel;
        String devName;

        public EventPlatformInfoForConfig() {
            devPlatform = "Android";
            devOs = Build.VERSION.RELEASE;
            devModel = Build.BRAND;
            devName = Build.MODEL;
        }
    }

    public static class EventDeviceChanged {
        /**
         * The two device types defined here; the constructor stores any int without checking it
         * against them.
         */
        public static final int CAMERA = 0;
        public static final int MICROPHONE = 1;

        int deviceType;
        String description;

        /**
         * Package-private, yet still callable from native code, since JNI does not enforce Java
         * access checks.
         */
        @CalledByNative("EventDeviceChanged")
        int getDeviceType() {
            return deviceType;
        }

        @CalledByNative("EventDeviceChanged")
        String getDescription() {
            return description;
        }

        public EventDeviceChanged(int deviceType, String description) {
            this.deviceType = deviceType;
            this.description = description;
        }
    }

    public static class EventSDKError {
        int errorCode;
        String errorMsg;

        @CalledByNative("EventSDKError")
        int getErrorCode() {
            return errorCode;
        }

        @CalledByNative("EventSDKError")
        String getErrorMessage() {
            return errorMsg;
        }

        /**
         * Stores the code and message as given, without validation.
         */
        public EventSDKError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            errorMsg = errorMessage;
        }
    }

    public static class EventNetworkType {
        int networkType;
        String networkName;

        @CalledByNative("EventNetworkType")
        int getNetworkType() {
            return networkType;
        }

        @CalledByNative("EventNetworkType")
        String getNetworkName() {
            return networkName;
        }

        /**
         * A null connection type gives grade -1 and name NONE; otherwise the name is the
         * constant's name, so CONNECTION_WIFI gives name CONNECTION_WIFI and grade 2.
         */
        public EventNetworkType(NetworkMonitorAutoDetect.ConnectionType networkType) {
            this.networkType = connectionType2QoS(networkType);
            networkName = networkType != null ? networkType.name() : "NONE";
        }

        /**
         * Grades from 3 down to -1: ethernet 3, Wi-Fi 2, 4G or 5G 1, 2G, 3G or unknown cellular 0,
         * and null or any other constant -1.
         */
        static int connectionType2QoS(NetworkMonitorAutoDetect.ConnectionType networkType) {
            if (networkType == null) {
                return -1;
            } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_ETHERNET)) {
                return 3;
            } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI)) {
                return 2;
            } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_5G)
                    || networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_4G)) {
                return 1;
            } else if (networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_3G)
                    || networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_2G)
                    || networkType.equals(NetworkMonitorAutoDetect.ConnectionType.CONNECTION_UNKNOWN_CELLULAR)) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Records which public API was invoked, by constant name, with an optional parameter string.
     */
    public static class EventAPIFired {
        /**
         * The constant's name is what gets reported, so renaming a constant changes the reported
         * value.
         */
        public enum API {
            StopCapture,
            SwitchCamera,
            TurnLightOn,
            TurnLightOff,
            SetManualFocus,
            SetExposureCompensation,
            GetMaxExposureCompensation,
            GetMinExposureCompensation,
            SetZoom,
            GetSupportZooms,
            SetMirror,
            SetPreviewEnabled,
            SetBeauty,
            PushImage,
            SetWaterMark,
            SetCameraEventListener,
            Play,
            SetVideoFrameListener,
            PushVideoFrame,
            RequestPermission,
            IsScreenCaptureSupported,
            CheckActivityResult,
            CreateAudioMixer,
            SetMicrophoneEventListener,
            SetVolume,
            GetVolumeLevel,
            SetAudioFrameListener,
            PushAudioFrame,
            AudioMixerStart,
            AudioMixerStop,
            AudioMixerResume,
            AudioMixerPause,
            AudioMixerGetDuration,
            AudioMixerGetCurrentPosition,
            AudioMixerSeekTo,
            AudioMixerSetMixingVolume,
            AudioMixerSetPlayingVolume,
            SetAudioRouteToSpeakerphone,
            SetSpeakerphoneMuted,
            SetLogFileEnabled,
            SetLogFileMaxCount,
        }

        String name;
        String parameters;

        @CalledByNative("EventAPIFired")
        String getAPIName() {
            return name;
        }

        @CalledByNative("EventAPIFired")
        String getParameters() {
            return parameters;
        }

        /**
         * Leaves parameters null, so getParameters returns null for events built this way.
         */
        public EventAPIFired(API api) {
            name = api.name();
        }

        public EventAPIFired(API api, String params) {
            name = api.name();
            parameters = params;
        }
    }
}
