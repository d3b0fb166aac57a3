/*
 * Switches the device to the receiver's Wi-Fi by a system network request built from a
 * WifiNetworkSpecifier (Android 10 and later), then binds the whole process to that network.
 * connect drops any earlier request and binding, checks SSID and password, and registers
 * mNetworkCallback. onAvailable binds and reports success; onUnavailable unregisters and reports
 * failure with a null error. Both outcomes go to the listener from the latest connect.
 */
package com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.PatternMatcher;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;

/**
 * 显式连接wifi,
 * <p>
 * 建议用显示方式连接Wifi并且能自动绑定应用的所有网络连接到wifi上
 * <p>
 * android 10 官方推荐方式，并且可以指定wifi名或ssid前缀匹配连接,但是需要一次系统同意弹窗
 *
 */

public class ExplicitConnectWifiStrategy implements IConnectWifiStrategy {

    private static final String TAG = "ExplicitConnectWifiStrategy";
    private ConnectivityManager mConnectivityManager;
    private Context mContext;
    private IConnectWifiStrategy.WifiListener mListener;

    /**
     * One callback object is reused across connect calls, which is why connect unregisters it
     * before registering it again.
     */
    ConnectivityManager.NetworkCallback mNetworkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            //绑定app全部的网络请求到wifi网络上
            mConnectivityManager.bindProcessToNetwork(network);
            if (mListener != null) {
                mListener.onSuccess();
            }
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            // Unregistering here also clears the process binding, so after a failed request
            // traffic stays on the default network.
            unregister();
            if (mListener != null) {
                mListener.onFail(null);
            }
        }
    };


    private ExplicitConnectWifiStrategy() {

    }

    public ExplicitConnectWifiStrategy(Context context) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    }

    @Override
    public void cancel() {

    }

    @Override
    public void connect(ConnectionInfo info, IConnectWifiStrategy.WifiListener listener) {
        //先注销一次防止重复监听
        unregister();
        String ssid = info.getSsid();
        mListener = listener;
        String pwd = info.getPassword();
        // Both fields must be non-empty; otherwise the listener fails with a null error and no
        // request is made.
        if (TextUtils.isEmpty(ssid) || TextUtils.isEmpty(pwd)) {
            if (mListener != null) {
                mListener.onFail(null);
            }
            return;
        }
        // The SSID is a prefix pattern, so SSID "Room" would also match "Room-5G"; only a WPA2
        // passphrase is set.
        WifiNetworkSpecifier requestSpecial = new WifiNetworkSpecifier.Builder()
                .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_PREFIX))
                .setWpa2Passphrase(pwd)
                .build();

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                //不要求可访问互联网的网络
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(requestSpecial)
                .build();

        // The system shows its approval dialog; the result arrives later on mNetworkCallback.
        mConnectivityManager.requestNetwork(networkRequest, mNetworkCallback);
    }

    private void unregister() {

        if (mConnectivityManager != null && mNetworkCallback != null) {
            // Unregistering a callback that is not registered, as on the first connect, throws;
            // the exception is only logged.
            try {
                mConnectivityManager.unregisterNetworkCallback(mNetworkCallback);
            } catch (Exception e) {
                RLog.i(TAG, "unregisterNetworkCallback error ,error msg: " + e.getMessage());
            }
            //解除上次绑定的网络
            mConnectivityManager.bindProcessToNetwork(null);
        }
    }
}
