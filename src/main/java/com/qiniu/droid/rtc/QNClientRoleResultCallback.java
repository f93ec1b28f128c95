package com.qiniu.droid.rtc;

import org.webrtc.CalledByNative;

/**
 * 切换角色后的结果回调
 */
public interface QNClientRoleResultCallback {

    /**
     * 角色切换成功回调
     *
     * @param newRole 切换后的新角色
     */
    @CalledByNative
    void onResult(QNClientRole newRole);

    /**
     * 角色切换失败回调
     *
     * @param errorCode   错误码
     * @param errorMessage 错误信息
     */
    @CalledByNative
    void onError(int errorCode, String errorMessage);
}
