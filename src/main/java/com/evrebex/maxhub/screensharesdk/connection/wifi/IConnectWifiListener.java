package com.evrebex.maxhub.screensharesdk.connection.wifi;

import com.evrebex.maxhub.screensharesdk.status.WifiStatus;

/**
 * 同步wifi(连接接收端热点)结果回调, called on the main thread
 */
public interface IConnectWifiListener {

    /**
     * 开始同步
     */
    void onStart(String msg);

    /**
     * 已连上接收端wifi
     *
     * @param msg the ssid joined
     */
    void onSuccess(String msg);

    /**
     * 同步失败
     *
     * @param errorCode ErrorInfo id
     * @param errorMsg  错误描述
     */
    void onFail(int errorCode, String errorMsg);

    /**
     * wifi 状态变化
     */
    void onWifiChange(WifiStatus status);
}
