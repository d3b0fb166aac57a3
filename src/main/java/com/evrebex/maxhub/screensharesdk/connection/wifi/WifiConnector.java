package com.evrebex.maxhub.screensharesdk.connection.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.config.Config;
import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy.ApSyncHelper;
import com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy.ExplicitConnectWifiStrategy;
import com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy.IConnectWifiStrategy;
import com.evrebex.maxhub.screensharesdk.connection.connectwifistrategy.ImplicitConnectWifiStrategy;
import com.evrebex.maxhub.screensharesdk.status.WifiStatus;

/**
 * 同步wifi: 让手机连上二维码中接收端的wifi(热点)
 * <p>
 * android 10 及以上用 ExplicitConnectWifiStrategy (WifiNetworkSpecifier), 以下用
 * ImplicitConnectWifiStrategy (WifiConfiguration). Each connect gets a new strategy, since the
 * implicit one registers its receiver in its constructor and drops it on cancel. Every attempt
 * reports exactly one outcome (onSuccess or onFail) on the main thread; one that gives none
 * within Config.MAX_SYNC_WIFI_TIMEOUT ms is cancelled and fails with ERROR_WIFI_CHANGE_FAIL.
 * After cancel() the attempt reports nothing more but onWifiChange(FAILED).
 */
public class WifiConnector {

    private static final String TAG = "WifiConnector";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private IConnectWifiStrategy mStrategy;
    private IConnectWifiListener mListener;
    /**
     * Number of the current attempt; callbacks of an older attempt are dropped.
     */
    private int mAttempt;
    /**
     * Whether the current attempt has reported its outcome (or was cancelled).
     */
    private boolean mFinished = true;

    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            IConnectWifiListener l;
            IConnectWifiStrategy strategy;
            synchronized (WifiConnector.this) {
                l = finish(mAttempt);
                strategy = mStrategy;
            }
            if (l != null) {
                RLog.i(TAG, "sync wifi timeout");
                strategy.cancel();
                reportFail(l, ErrorInfo.ERROR_WIFI_CHANGE_FAIL);
            }
        }
    };

    /**
     * 连接 info 中的 ssid, 结果回调给 listener
     */
    public synchronized void connect(ConnectionInfo info, WifiManager wifiManager, IConnectWifiListener listener) {
        stopCurrent();
        if (mStrategy != null) {
            //释放上一次的策略 (the implicit one still holds its receiver after a success)
            mStrategy.cancel();
        }
        final int attempt = ++mAttempt;
        final String ssid = info.getSsid();
        mFinished = false;
        mListener = listener;
        Context context = ScreenShare.getInstance().getContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            mStrategy = new ExplicitConnectWifiStrategy(context);
        } else {
            mStrategy = new ImplicitConnectWifiStrategy(wifiManager);
        }
        RLog.i(TAG, "connect wifi " + ssid + " by " + mStrategy.getClass().getSimpleName());
        if (listener != null) {
            listener.onStart("sync wifi: " + ssid);
            listener.onWifiChange(WifiStatus.CONNECTING);
        }
        mMainHandler.postDelayed(mTimeoutRunnable, Config.MAX_SYNC_WIFI_TIMEOUT);
        mStrategy.connect(info, new IConnectWifiStrategy.WifiListener() {
            @Override
            public void onSuccess() {
                mMainHandler.post(() -> {
                    IConnectWifiListener l = finish(attempt);
                    if (l != null) {
                        RLog.i(TAG, "sync wifi success: " + ssid);
                        l.onWifiChange(WifiStatus.CONNECTED);
                        l.onSuccess(ssid);
                    }
                });
            }

            @Override
            public void onFail(ErrorInfo errorInfo) {
                fail(attempt, errorInfo != null ? errorInfo : ErrorInfo.ERROR_WIFI_CONNECT_FAIL);
            }
        });
    }

    /**
     * 取消同步wifi
     */
    public void cancel() {
        IConnectWifiListener listener;
        synchronized (this) {
            listener = mFinished ? null : mListener;
            stopCurrent();
        }
        if (listener != null) {
            RLog.i(TAG, "sync wifi cancelled");
            mMainHandler.post(() -> listener.onWifiChange(WifiStatus.FAILED));
        }
    }

    /**
     * 取消同步wifi, 并删除本次添加的网络配置
     */
    public void deleteWifi() {
        cancel();
        IConnectWifiStrategy strategy;
        synchronized (this) {
            strategy = mStrategy;
        }
        if (strategy != null) {
            boolean deleted = strategy.deleteConfig();
            RLog.i(TAG, "deleteWifi: " + deleted);
        }
    }

    /**
     * Cancels the running attempt; its later callbacks are dropped. The strategy is kept, so
     * deleteWifi can still remove what it added.
     */
    private synchronized void stopCurrent() {
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        if (!mFinished) {
            mFinished = true;
            mAttempt++;
            ApSyncHelper.getInstance().setCancel(true);
            if (mStrategy != null) {
                mStrategy.cancel();
            }
        }
    }

    private void fail(int attempt, ErrorInfo errorInfo) {
        mMainHandler.post(() -> {
            IConnectWifiListener l = finish(attempt);
            if (l != null) {
                reportFail(l, errorInfo);
            }
        });
    }

    private void reportFail(IConnectWifiListener l, ErrorInfo errorInfo) {
        String msg = errorInfo.getDescription(ScreenShare.getInstance().getContext());
        RLog.i(TAG, "sync wifi fail: " + errorInfo.getId() + " " + msg);
        l.onWifiChange(WifiStatus.FAILED);
        l.onFail(errorInfo.getId(), msg);
    }

    /**
     * Marks the attempt finished.
     *
     * @return the listener to report to, null when the attempt is stale or already finished
     */
    private synchronized IConnectWifiListener finish(int attempt) {
        if (attempt != mAttempt || mFinished) {
            return null;
        }
        mFinished = true;
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        return mListener;
    }
}
