/*
 * Process-wide flags that coordinate the implicit Wi-Fi switch. checkIfNeedCircle turns on a
 * follow-up check only on devices whose manufacturer is HUAWEI and clears the delete-config flag.
 * ImplicitConnectWifiStrategy reads the check and cancel flags from its task and network
 * callbacks. releaseStatus switches the check off and, when delete-config was set, removes the
 * network the device is currently on and disconnects from it.
 */
package com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.evrebex.maxhub.screensharesdk.ScreenShare;

import java.util.concurrent.atomic.AtomicBoolean;

@Deprecated
public class ApSyncHelper {
    private static final String HUAWEI = "HUAWEI";

    //是否需要循环检测
    private AtomicBoolean isNeedCircleCheck = new AtomicBoolean(false);
    //是否被取消
    private AtomicBoolean isCancel = new AtomicBoolean(false);
    //是否需要删除配置
    private AtomicBoolean isNeedDeleteConfig = new AtomicBoolean(false);
    //是否开始循环检测
    private AtomicBoolean isStartCircleCheck = new AtomicBoolean(false);

    private WifiManager wifiManager;

    private ApSyncHelper() {

    }

    /**
     * 真单例
     */
    private static class Holder {

        /**
         * Holder idiom: the instance is built on the first getInstance call, and class
         * initialisation guarantees it is created once.
         */
        static ApSyncHelper INSTANCE = new ApSyncHelper();
    }

    public static ApSyncHelper getInstance() {

        return Holder.INSTANCE;
    }

    public void checkIfNeedCircle() {
        //是否是华为手机
        isNeedCircleCheck.set(isHuawei());
        setNeedDeleteConfig(false);
    }

    private static boolean isHuawei() {
        // Case-insensitive compare against Build.MANUFACTURER, so "huawei" matches too.
        if (HUAWEI.equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        }
        return false;
    }

    public void releaseStatus() {
        isNeedCircleCheck.set(false);
        if (isNeedDeleteConfig.get()) {
            // The WifiManager is fetched lazily from the application context and kept for later
            // calls.
            if (wifiManager == null) {
                wifiManager = (WifiManager) ScreenShare.getInstance().getContext().getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
            }
            WifiInfo connectionInfo = wifiManager.getConnectionInfo();
            if (connectionInfo != null) {
                int networkId = connectionInfo.getNetworkId();
                // A network id of -1 means the current connection has no saved configuration, so
                // there is nothing to remove.
                if (networkId != -1) {
                    wifiManager.removeNetwork(networkId);
                    wifiManager.disconnect();
                }
            }
        }
    }

    public boolean isNeedCircleCheck() {
        return isNeedCircleCheck.get();
    }

    public void setCancel(boolean cancel) {
        isCancel.set(cancel);
    }

    public boolean isCancel() {
        return isCancel.get();
    }

    public void setNeedDeleteConfig(boolean needDeleteConfig) {
        this.isNeedDeleteConfig.set(needDeleteConfig);
    }

}
