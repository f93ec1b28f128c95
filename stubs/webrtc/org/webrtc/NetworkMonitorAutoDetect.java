// Stand-in for the WebRTC fork used by the SDK: network connection types.
package org.webrtc;

public class NetworkMonitorAutoDetect {
    public enum ConnectionType {
        /**
         * WebRTC's enum also has CONNECTION_UNKNOWN and CONNECTION_NONE, which this stub lacks, so
         * ordinals differ.
         */
        CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_5G, CONNECTION_4G, CONNECTION_3G,
        CONNECTION_2G, CONNECTION_UNKNOWN_CELLULAR
    }
}
