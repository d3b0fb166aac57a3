package com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy;

import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;

/**
 * 连接接收端wifi(热点)的策略
 * <p>
 * ExplicitConnectWifiStrategy: android 10 及以上, 通过 WifiNetworkSpecifier 请求网络;
 * ImplicitConnectWifiStrategy: android 10 以下, 通过添加 WifiConfiguration 切换网络。
 */
public interface IConnectWifiStrategy {

    /**
     * 连接 info 中的 ssid / password, 结果通过 listener 回调
     */
    void connect(ConnectionInfo info, WifiListener listener);

    /**
     * 取消正在进行的连接
     */
    void cancel();

    /**
     * 删除本次连接添加的网络配置. A strategy that adds no configuration has nothing to delete
     * and returns false.
     *
     * @return true: 已删除
     */
    default boolean deleteConfig() {
        return false;
    }

    /**
     * 连接结果回调
     */
    interface WifiListener {
        void onSuccess();

        /**
         * @param errorInfo 失败原因, null when the strategy does not know the cause
         */
        void onFail(ErrorInfo errorInfo);
    }
}
