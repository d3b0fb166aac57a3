package com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.config.Config;
import com.evrebex.maxhub.screensharesdk.common.task.SimpleRxTask;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * 同步wifi任务: 添加接收端热点的 WifiConfiguration 并启用它
 * <p>
 * On circle-check devices (ApSyncHelper) the task ends once the network is added and enabled, and
 * ImplicitConnectWifiStrategy waits for the CONNECTED broadcast. Elsewhere it waits here until the
 * phone is on the target ssid (or reaches the AP ip), for at most Config.MAX_SYNC_WIFI_TIMEOUT ms;
 * on timeout the added network is removed again and the task fails.
 */
@SuppressWarnings("deprecation")
public class SyncWifiTask extends SimpleRxTask<Void, Boolean> {

    private static final String TAG = "SyncWifiTask";
    //检测是否连上目标wifi的间隔
    private static final long CHECK_INTERVAL_MS = 200;

    private final ConnectionInfo mInfo;
    private final WifiManager mWifiManager;
    /**
     * Id of the network this task added, -1 when none is added (or it was deleted again).
     */
    private volatile int mNetworkId = -1;

    public SyncWifiTask(ConnectionInfo info, WifiManager wifiManager) {
        mInfo = info;
        mWifiManager = wifiManager;
    }

    @Override
    protected Boolean doInBackground() throws Exception {
        ApSyncHelper helper = ApSyncHelper.getInstance();
        helper.checkIfNeedCircle();
        String ssid = mInfo.getSsid();
        if (TextUtils.isEmpty(ssid)) {
            throw new IllegalArgumentException("ssid is empty");
        }
        //同名配置不能同时存在, 先移除
        removeSameSsidConfig(ssid);

        int networkId = mWifiManager.addNetwork(createConfig(ssid, mInfo.getPassword()));
        if (networkId == -1) {
            throw new IllegalStateException("add network fail: " + ssid);
        }
        mNetworkId = networkId;
        RLog.i(TAG, "add network " + ssid + ", networkId: " + networkId);
        if (!mWifiManager.enableNetwork(networkId, true)) {
            removeAddedNetwork();
            throw new IllegalStateException("enable network fail: " + ssid);
        }
        mWifiManager.reconnect();

        //需要循环检测的机型由策略等待系统连接广播
        if (helper.isNeedCircleCheck()) {
            return true;
        }

        // System.nanoTime, not SystemClock: the wait must run on the wall clock of this thread.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Config.MAX_SYNC_WIFI_TIMEOUT);
        while (System.nanoTime() < deadline) {
            if (isCancelled() || helper.isCancel()) {
                RLog.i(TAG, "sync wifi cancelled");
                return false;
            }
            if (isConnectTarget()) {
                RLog.i(TAG, "sync wifi success: " + ssid);
                return true;
            }
            try {
                Thread.sleep(CHECK_INTERVAL_MS);
            } catch (InterruptedException e) {
                // Interrupted by cancel: end quietly, the cancel path reports.
                return false;
            }
        }
        removeAddedNetwork();
        throw new TimeoutException("wifi " + ssid + " not connected in " + Config.MAX_SYNC_WIFI_TIMEOUT + " ms");
    }

    /**
     * 删除本任务添加的网络配置, 同时结束循环检测
     * <p>
     * When the phone is on the added network, ApSyncHelper removes it and disconnects; otherwise
     * the added configuration is removed here.
     */
    public void deleteConfig() {
        ApSyncHelper helper = ApSyncHelper.getInstance();
        int networkId = mNetworkId;
        mNetworkId = -1;
        WifiInfo current = mWifiManager.getConnectionInfo();
        if (networkId != -1 && current != null && current.getNetworkId() == networkId) {
            helper.setNeedDeleteConfig(true);
        } else if (networkId != -1) {
            mWifiManager.removeNetwork(networkId);
        }
        RLog.i(TAG, "deleteConfig networkId: " + networkId);
        helper.releaseStatus();
        helper.setNeedDeleteConfig(false);
    }

    private boolean isConnectTarget() {
        String wifiName = NetworkUtil.getWifiName(ScreenShare.getInstance().getContext());
        if (mInfo.getSsid().equals(wifiName)) {
            return true;
        }
        return !TextUtils.isEmpty(mInfo.getApIp()) && NetworkUtil.isConnectAp(mInfo.getApIp());
    }

    private void removeAddedNetwork() {
        int networkId = mNetworkId;
        mNetworkId = -1;
        if (networkId != -1) {
            mWifiManager.removeNetwork(networkId);
        }
    }

    private void removeSameSsidConfig(String ssid) {
        // getConfiguredNetworks needs location permission and only lists this app's own entries
        // on newer systems; a refusal leaves nothing to remove.
        try {
            List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
            if (configs == null) {
                return;
            }
            String quoted = quote(ssid);
            for (WifiConfiguration config : configs) {
                if (quoted.equals(config.SSID) || ssid.equals(config.SSID)) {
                    RLog.i(TAG, "remove same ssid config: " + config.networkId);
                    mWifiManager.removeNetwork(config.networkId);
                }
            }
        } catch (SecurityException e) {
            RLog.i(TAG, "getConfiguredNetworks refused: " + e.getMessage());
        }
    }

    private static WifiConfiguration createConfig(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quote(ssid);
        if (TextUtils.isEmpty(password)) {
            //开放网络
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = quote(password);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        return config;
    }

    private static String quote(String value) {
        return "\"" + value + "\"";
    }
}
