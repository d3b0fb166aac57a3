/*
 * Switches Wi-Fi through a SyncWifiTask and, on devices where ApSyncHelper asks for a follow-up
 * check, confirms the switch before reporting success. The constructor registers a connectivity
 * broadcast receiver; connect starts the task, whose success either reports at once or posts a 5 s
 * timeout on a main-thread handler. A CONNECTED broadcast or that timeout calls isConnectNet,
 * which reports success when the current SSID equals the target or NetworkUtil.isConnectAp accepts
 * the AP address. A timed-out check that still fails deletes the config and reports
 * ERROR_WIFI_CHANGE_FAIL. cancel removes the timeout, stops the task and unregisters the receiver.
 */
package com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;

/**
 * add wifiConfiguration 隐式切wifi方式，
 * 用此方式连接wifi时不能同时存在相同AP名称的wifiConfiguration
 * <p>
 * 隐式连接Wifi兼容最大，但是不能自动绑定所有网络请求到wifi上，需要自己去解决包括多播和UPD以外的所有请求都绑定到wifi上。
 *
 */


public class ImplicitConnectWifiStrategy implements IConnectWifiStrategy {

    private static final String TAG = "ImplicitConnectWifiStrategy";
    /**
     * Handler message id for the delayed follow-up check; it only needs to be distinct on this
     * handler.
     */
    private static final int MSG_TIME_OUT = 16;
    //超时时间
    private final static int TIME_OUT = 5000;
    private WifiManager mWifiManager;
    private IConnectWifiStrategy.WifiListener mListener;
    private NetworkChangeReceiver mNetworkChangeReceiver;
    private SyncWifiTask mSyncWifiTask;
    /**
     * Counts timeout checks; starts at 1 and goes back to 1 after each reported failure and in
     * deleteConfig.
     */
    private int mFailCount = 1;
    private ConnectionInfo mConnectionInfo;

    /**
     * Runs the delayed check on the main thread. With mFailCount at 1, a failed check raises it to
     * 2, which already meets the limit, so the first failed timeout check resets the count,
     * deletes the config and reports ERROR_WIFI_CHANGE_FAIL.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // isConnectNet reports success and removes the timeout itself, so the true branch
            // needs no work.
            if (isConnectNet()) {
            } else {
                RLog.i(TAG, "切网失败,请重试: "
                        + mFailCount);
                mFailCount++;
                if (mFailCount >= 2) {
                    mFailCount = 1;
                    if (mSyncWifiTask != null) {
                        mSyncWifiTask.deleteConfig();
                    }
                    if (mListener != null) {
                        mListener.onFail(ErrorInfo.ERROR_WIFI_CHANGE_FAIL);
                    }
                }
            }
        }
    };


    private ImplicitConnectWifiStrategy() {

    }

    public ImplicitConnectWifiStrategy(WifiManager wifiManager) {
        mWifiManager = wifiManager;

        // 5.退出页面时需unregisterReceiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mNetworkChangeReceiver = new NetworkChangeReceiver();
        // Registration happens only here, so once the receiver is unregistered, later connect
        // calls on this instance receive no connectivity broadcasts.
        ScreenShare.getInstance().getContext().registerReceiver(mNetworkChangeReceiver, intentFilter);
    }

    @Override
    public void connect(ConnectionInfo info, IConnectWifiStrategy.WifiListener listener) {
        mListener = listener;
        mConnectionInfo = info;

        RLog.i(TAG, "connect");
        // A new task replaces any earlier one; cancel and deleteConfig act only on the latest.
        mSyncWifiTask = new SyncWifiTask(info, mWifiManager) {
            @Override
            protected void onSuccess(Boolean result) {
                super.onSuccess(result);
                //取消请求直接返回
                if (ApSyncHelper.getInstance().isCancel()) {
                    return;
                }
                RLog.i(TAG, "add network success,waiting system connect wifi ");
                // When a follow-up check is needed, success waits for a broadcast or the 5 s
                // timeout; removing pending messages first keeps only one timeout queued.
                if (ApSyncHelper.getInstance().isNeedCircleCheck()) {
                    mHandler.removeMessages(MSG_TIME_OUT);
                    mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                } else {//AP同步成功直接返回
                    mListener.onSuccess();
                }
            }

            @Override
            protected void onPrepare() {
                super.onPrepare();
                // Clears the shared cancel flag as each task starts, so a cancel from an earlier
                // attempt does not silence this one.
                ApSyncHelper.getInstance().setCancel(false);
            }

            @Override
            protected void onCancelled() {
                RLog.i(TAG, "cancel connect wifi");
                // Cancellation only unregisters the receiver; the listener is not told.
                unregisterRecevier();
            }

            @Override
            protected void onError(Throwable e) {
                RLog.i(TAG, "onError: " + e.toString());
                if (mListener != null) {
                    mListener.onFail(null);
                }
            }
        };
        //启动任务
        mSyncWifiTask.start();
    }

    @Override
    public void cancel() {
        // The timeout is removed first so no check fires after cancel.
        mHandler.removeMessages(MSG_TIME_OUT);
        if (mSyncWifiTask != null && !mSyncWifiTask.isCancelled()
                && mSyncWifiTask.isRunning()) {
            mSyncWifiTask.cancel();
        }
        unregisterRecevier();
    }

    @Override
    public boolean deleteConfig() {
        // Deletes the task's config only in follow-up-check mode, and always returns false.
        if (ApSyncHelper.getInstance().isNeedCircleCheck()) {
            mSyncWifiTask.deleteConfig();
        }
        mFailCount = 1;
        return false;
    }

    /**
     * 5.逆初始化连接回调中心
     */
    private void unregisterRecevier() {
        // Unregistering a receiver that is not registered throws; the catch absorbs a repeat call
        // after the receiver already unregistered itself.
        try {
            if (mNetworkChangeReceiver != null) {
                ScreenShare.getInstance().getContext().unregisterReceiver(mNetworkChangeReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class NetworkChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the follow-up check is on; the network info comes from
            // the CONNECTIVITY_ACTION extra.
            if (ApSyncHelper.getInstance().isNeedCircleCheck()) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (null != networkInfo) {
                    NetworkInfo.State state = networkInfo.getState();
                    RLog.d(TAG, "state: " + state);
                    if (NetworkInfo.State.CONNECTED == state) { // 切网成功
                        // Unregisters on the first CONNECTED state, so later broadcasts no longer
                        // reach this check.
                        unregisterRecevier();
                        if (isConnectNet()) {
                        } else {
                            // When neither the SSID nor the AP test passes yet, the 5 s timeout is
                            // restarted so the handler checks once more.
                            mHandler.removeMessages(MSG_TIME_OUT);
                            mHandler.sendEmptyMessageDelayed(MSG_TIME_OUT, TIME_OUT);
                        }
                    }
                }
            }
        }
    }


    private boolean isConnectNet() {

        // Returns false without reporting when the follow-up check is off or a cancel is set.
        if (ApSyncHelper.getInstance().isNeedCircleCheck() && !ApSyncHelper.getInstance().isCancel()) {
            // 对比SSID是否已经切到指定网络
            String apName = NetworkUtil.getWifiName(ScreenShare.getInstance().getContext());
            // Matches by Wi-Fi name first; if the name differs, falls back to
            // NetworkUtil.isConnectAp on the AP address.
            if (mConnectionInfo.getSsid().equals(apName)) {
                RLog.i(TAG, "连接成功");
                mListener.onSuccess();
                mHandler.removeMessages(MSG_TIME_OUT);
                return true;
            } else {
                //2.判断是否连接上了热点
                RLog.i(TAG, " 是否连接到热点: " + NetworkUtil.isConnectAp(mConnectionInfo.getApIp()) + " " + mConnectionInfo.getApIp());
                if (NetworkUtil.isConnectAp(mConnectionInfo.getApIp())) {
                    mListener.onSuccess();
                    mHandler.removeMessages(MSG_TIME_OUT);
                    return true;
                }
            }
        }
        return false;
    }
}
