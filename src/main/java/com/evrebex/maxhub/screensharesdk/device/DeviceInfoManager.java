/*
 * Reads and writes properties of the connected peer device through the CRCP device-info offer,
 * looking values up by the current CRCP session id. getDeviceName prefers the name the peer
 * reports and otherwise uses the Wi-Fi name. The two OS checks compare the "osName" property
 * case-insensitively, so they share getProperty's rule that a connection must exist.
 */
package com.evrebex.maxhub.screensharesdk.device;

import android.text.TextUtils;

import com.evrebex.maxhub.crcp.info.DeviceInfo;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

public class DeviceInfoManager implements IManager {

    private static final String TAG = "DeviceInfoManager";

    /**
     * Uses the peer's device name for the current session when the info exists and the name is
     * non-empty; a null info or an empty name falls through to the Wi-Fi name from the app
     * context.
     */
    public String getDeviceName() {
        ScreenShare shareInstance = ScreenShare.getInstance();

        shareInstance.isConnected();
        DeviceInfo deviceInfo = CrcpManager.getInstance().getDeviceInfoOffer()
                .getDeviceInfo(CrcpManager.getInstance().getSessionId());
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            return deviceInfo.getDeviceName();
        }
        // Fall back to the Wi-Fi name when the peer reports no device name
        return NetworkUtil.getWifiName(ScreenShare.getInstance().getContext());
    }

    public boolean isWindowOs() {
        // Goes through getProperty, so this throws a RuntimeException when no device is connected;
        // the fixed key never takes the empty-key path.
        return getProperty("osName").equalsIgnoreCase("Windows");
    }

    public boolean isAndroidOs() {
        return getProperty("osName").equalsIgnoreCase("Android");
    }

    /**
     * An empty key or value returns false without touching the offer; otherwise the pair is
     * forwarded and true is returned. Unlike getProperty, no connection check is made here.
     */
    public boolean setProperty(String key, String value) {
        RLog.d(TAG, "setProperty, key: " + key + ", value: " + value);
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            RLog.e(TAG, "setProperty error, because the key or the value is empty!!!");
            return false;
        }

        CrcpManager.getInstance().getDeviceInfoOffer().setProperty(key, value);

        return true;
    }

    /**
     * An empty key returns "" and does not throw. A non-empty key with no connection throws a
     * RuntimeException, so callers must connect first.
     */
    public String getProperty(String key) {
        RLog.d(TAG, "getProperty, key: " + key);
        if (TextUtils.isEmpty(key)) {
            RLog.e(TAG, "The key is empty!!!");
            return "";
        }
        ScreenShare screenShare = ScreenShare.getInstance();
        if (!screenShare.isConnected()) {
            throw new RuntimeException("Currently there is no device connection, please connect after use");
        }
        CrcpManager crcpManager = CrcpManager.getInstance();
        return crcpManager.getDeviceInfoOffer().getProperty(crcpManager.getSessionId(), key);
    }

}
