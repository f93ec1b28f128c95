/*
 * Checks the config's mode–role rule. RTC mode always reports BROADCASTER and ignores setRole,
 * while LIVE mode restores the role given at construction and lets setRole change it.
 */
package com.qiniu.droid.rtc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class QNRTCClientConfigTest {
    @Test
    public void rtcModeForcesBroadcasterAndRefusesSetRole() {
        QNRTCClientConfig config = new QNRTCClientConfig(QNClientMode.RTC, QNClientRole.AUDIENCE);
        assertEquals(QNClientRole.BROADCASTER, config.getRole());
        config.setRole(QNClientRole.AUDIENCE);
        assertEquals(QNClientRole.BROADCASTER, config.getRole());

        config.setMode(QNClientMode.LIVE);
        assertEquals(QNClientRole.AUDIENCE, config.getRole());
        config.setRole(QNClientRole.BROADCASTER);
        assertEquals(QNClientRole.BROADCASTER, config.getRole());
    }
}
