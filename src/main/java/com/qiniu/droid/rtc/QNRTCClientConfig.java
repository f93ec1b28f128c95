package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.utils.RtcLog;

import org.webrtc.CalledByNative;

/**
 * 客户端配置，可在 RTC 和 LIVE 两种模式间切换
 */
public class QNRTCClientConfig {
    private static final String TAG = "QNRTCClientConfig";

    private QNClientMode mMode;
    private QNClientRole mRole;

    /**
     * 默认客户端配置，为 RTC 模式
     */
    public QNRTCClientConfig() {
        // The default is RTC mode, in which the role is always BROADCASTER.
        this(QNClientMode.RTC, QNClientRole.BROADCASTER);
    }

    /**
     * 自定义客户端配置，可以指定 RTC 和 LIVE 两种模式
     *
     * @param mode 客户端模式
     * @param role 客户端角色
     */
    public QNRTCClientConfig(QNClientMode mode, QNClientRole role) {
        mMode = mode;
        mRole = role;
        // RTC 模式时，角色只有主播
        if (mMode == QNClientMode.RTC) {
            mRole = QNClientRole.BROADCASTER;
        }
    }

    /**
     * 获取客户端当前模式
     *
     * @return QNClientMode 客户端模式
     * @see QNClientMode
     */
    @CalledByNative
    public QNClientMode getMode() {
        return mMode;
    }

    /**
     * 设置客户端模式，若设置为 RTC 模式则角色始终为主播，否则角色重置为观众
     *
     * @param mode 客户端模式
     * @see QNClientMode
     */
    public void setMode(QNClientMode mode) {
        // Every call resets the role, even if the mode is unchanged. Call setRole after setMode,
        // otherwise a LIVE role falls back to AUDIENCE.
        mMode = mode;
        // RTC 模式时，角色只有主播
        if (mMode == QNClientMode.RTC) {
            mRole = QNClientRole.BROADCASTER;
        } else {
            mRole = QNClientRole.AUDIENCE;
        }
    }

    /**
     * 获取客户端当前角色
     *
     * @return QNClientRole 客户端角色
     * @see QNClientRole
     */
    @CalledByNative
    public QNClientRole getRole() {
        return mRole;
    }

    /**
     * 设置客户端角色，若当前模式为 RTC 模式则忽略客户端角色设置，角色始终为主播
     *
     * @param role 客户端角色
     * @see QNClientRole
     */
    public void setRole(QNClientRole role) {
        // In RTC mode the role is left at BROADCASTER and the call is only logged as an error.
        if (mMode == QNClientMode.RTC) {
            RtcLog.e(TAG, "setRole called with error client mode: " + mMode.name());
            return;
        }

        mRole = role;
    }
}
