package com.qiniu.droid.rtc;

import com.qiniu.droid.rtc.model.QNImage;
import com.qiniu.droid.rtc.model.QNVideoWaterMark;

import java.util.List;

/**
 * 采集相机视频轨道，用于采集并推送相机视频数据
 */
public interface QNCameraVideoTrack extends QNLocalVideoTrack {

    /**
     * 开始采集
     */
    void startCapture();

    /**
     * 停止采集，如需再次采集，需调用{@link #startCapture()}
     */
    void stopCapture();

    /**
     * 切换前后置摄像头
     */
    void switchCamera(QNCameraSwitchResultCallback switchResultCallback);

    /**
     * 打开相机的闪光灯
     *
     * @return 是否操作成功
     */
    boolean turnLightOn();

    /**
     * 关闭相机的闪光灯
     *
     * @return 是否操作成功
     */
    boolean turnLightOff();

    /**
     * Focus 至某一点
     *
     * @param x          相对于预览的一个点，单位 px
     * @param y          相对于预览的一个点，单位 px
     * @param viewWidth  该预览的画面宽度，单位 px
     * @param viewHeight 该预览的画面高度，单位 px
     */
    void manualFocus(float x, float y, int viewWidth, int viewHeight);

    /**
     * 将曝光补偿调为某个值(int)。
     * 曝光补偿范围通过{@link #getMinExposureCompensation()}和{@link #getMaxExposureCompensation()}获取
     *
     * @param value 曝光补偿值
     */
    void setExposureCompensation(int value);

    /**
     * 获取当前设备的最大曝光补偿
     *
     * @return 最大曝光补偿
     */
    int getMaxExposureCompensation();

    /**
     * 获取当前设备的最小曝光补偿
     *
     * @return 最小曝光补偿
     */
    int getMinExposureCompensation();

    /**
     * 设置 Zoom 值
     *
     * @param zoom 缩放因子
     */
    void setZoom(float zoom);

    /**
     * 获取设备支持的 Zoom 值
     *
     * @return 支持的缩放因子列表
     */
    List<Float> getZooms();

    /**
     * 设置本地视频是否镜像
     *
     * @param mirror true 开启镜像，false 关闭镜像
     */
    void setMirror(boolean mirror);

    /**
     * 开启预览
     *
     * @param enable 是否开启
     */
    void setPreviewEnabled(boolean enable);

    /**
     * 调整视频美颜效果
     *
     * @param beauty 美颜信息
     */
    void setBeauty(QNBeautySetting beauty);

    /**
     * 设置图片水印
     *
     * @param qnWaterMark 水印信息
     */
    void setWaterMark(QNVideoWaterMark qnWaterMark);

    /**
     * 推图片。
     *
     * @param qnImage 图片信息{@link QNImage}
     */
    void pushImage(QNImage qnImage);

    /**
     * 设置 Camera Event 的监听者
     *
     * @param listener 相机事件监听者
     */
    void setCameraEventListener(QNCameraEventListener listener);
}
