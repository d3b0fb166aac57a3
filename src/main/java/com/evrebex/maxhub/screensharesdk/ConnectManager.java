/*
 * Connects the phone to a screen-share receiver from a QR code, a pin or link code, or a ready
 * ConnectionInfo, and reports the result through a ServerConnectCallback and the global
 * air-connect listener. Each entry point turns its input into a ConnectionInfo and picks one
 * route: a LAN connection, an AP connection on the current Wi-Fi, or joining the receiver's Wi-Fi
 * through WifiConnector and then connecting over AP. Every route ends in connectToServerInternal,
 * which runs ConnectSession.blockToConnectToServer on a SimpleRxTask. mStatus blocks overlapping
 * attempts and is copied into ScreenShare's global status. shouldTryAgain and
 * mIsKeepConnectWhenFail, shared with the task and Wi-Fi callbacks, decide whether a failure leads
 * to another attempt or to a final showConnectFail.
 */
package com.evrebex.maxhub.screensharesdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.evrebex.maxhub.aircode.AirCodeManager;
import com.evrebex.maxhub.aircode.AirParseResult;
import com.evrebex.maxhub.aircode.QrcodeContent;
import com.evrebex.maxhub.crcp.info.DeviceInfo;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.base.NetInfo;
import com.evrebex.maxhub.screensharesdk.common.bean.LinkCodeInfo;
import com.evrebex.maxhub.screensharesdk.common.config.Config;
import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.common.task.SimpleRxTask;
import com.evrebex.maxhub.screensharesdk.common.utils.GpsUtils;
import com.evrebex.maxhub.screensharesdk.common.utils.GsonUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.connection.ConnectSession;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.connection.PinCodeInfo;
import com.evrebex.maxhub.screensharesdk.connection.SessionException;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.IAirConnectListener;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeParse;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeParseResult;
import com.evrebex.maxhub.screensharesdk.connection.wifi.IConnectWifiListener;
import com.evrebex.maxhub.screensharesdk.connection.wifi.WifiConnector;
import com.evrebex.maxhub.screensharesdk.status.ConnectStatus;
import com.evrebex.maxhub.screensharesdk.status.WifiStatus;

import java.util.List;

/**
 * 连接管理器: 连接、取消连接、重连、断开
 */
public class ConnectManager implements IManager {
    /**
     * The fields below are written by the synchronized connect entry points and also by
     * unsynchronized paths, such as the cancel methods and the Wi-Fi and task callbacks, so any
     * change to them must suit both kinds of caller.
     */
    private static final String TAG = "ConnectManager";
    // 服务器连接回调
    private ServerConnectCallback mCallback;

    //连接
    private ConnectSession mConnectSession;
    //连接状态
    private ConnectStatus mStatus = ConnectStatus.IDLE;
    //局域网连接重试标识
    private volatile boolean shouldTryAgain = true;
    // 连接失败时, 是否继续尝试连接
    private boolean mIsKeepConnectWhenFail = false;

    // wifi连接操作类
    private WifiConnector mWifiConnector = new WifiConnector();
    // wifi管理类
    private WifiManager mWifiManager;
    // 传屏码链接信息
    private LinkCodeInfo mLinkInfo;
    /**
     * Target of the latest attempt. showConnectFail hands it to the callback.
     * getScanConnectionInfo also overwrites it, so a scan made during an attempt changes what a
     * later failure reports.
     */
    private ConnectionInfo mConnectionInfo;
    // 连接异步耗时任务
    private SimpleRxTask mSimpleRxTask;
    // 保存链接的wifi账号, 密码
    private ConnectionInfo mInfo;

    /**
     * Reads the WifiManager from ScreenShare's context, so ScreenShare must already hold a context
     * when this object is built.
     */
    public ConnectManager() {
        mConnectSession = new ConnectSession();
        mWifiManager = NetworkUtil.getWifiManager(ScreenShare.getInstance().getContext());
    }

    /**
     * 连接二维码信息
     */
    public synchronized void connect(String qrCode, boolean isUseApConnect, ServerConnectCallback callback) {
        // Clearing the link info keeps showConnectFail from reporting a link code left over from
        // an earlier connectByAirCode call.
        mLinkInfo = null;
        mCallback = callback;
        // An empty string or one that checkQrcode rejects fails at once with ERROR_ILLEGAL_QRCODE,
        // and the attempt never enters CONNECTING.
        if (!TextUtils.isEmpty(qrCode) && AirCodeManager.checkQrcode(qrCode)) {
            QrcodeContent content = AirCodeManager.parseQrcodeContent(qrCode);
            if (content == null) {
                RLog.i(TAG, "qrcode 内容为空!");
                // A string that passes checkQrcode but yields no content is split into two cases:
                // a legal format means an unsupported protocol, anything else means an illegal QR
                // code.
                if (AirCodeManager.isLegalQrcode(qrCode)) {
                    RLog.i(TAG, "二维码错误,不支持协议:" + ErrorInfo.ERROR_UNSUPPORT_PROTOCOL);
                    showConnectFail(ErrorInfo.ERROR_UNSUPPORT_PROTOCOL);
                } else {
                    RLog.i(TAG, "二维码不合法! " + ErrorInfo.ERROR_ILLEGAL_QRCODE);
                    showConnectFail(ErrorInfo.ERROR_ILLEGAL_QRCODE);
                }
                return;
            }
            RLog.i(TAG, "qrcode 内容:" + content.toString());
            // QR connections authenticate with a fixed key, while connectByAirCode uses the pin
            // itself as the key.
            CrcpManager.getInstance().setAuthKey("MAXHUB");
            mConnectionInfo = ConnectionInfo.transformQrcodeContent(content);
            // Hands off to the ConnectionInfo overload, which owns all state changes. mCallback
            // has already been replaced here, even if that overload then ignores the call because
            // an attempt is in progress.
            connect(mConnectionInfo, isUseApConnect, callback);
        } else {
            showConnectFail(ErrorInfo.ERROR_ILLEGAL_QRCODE);
        }
    }

    /**
     * Uses the same parsing as connect(String, ...) but sends no callbacks. It throws on empty
     * input and returns null for unrecognised or unsupported codes. On success it still replaces
     * mConnectionInfo.
     */
    public ConnectionInfo getScanConnectionInfo(String qrCodeStr) {
        if (TextUtils.isEmpty(qrCodeStr)) {
            throw new NullPointerException("qrCode can not be null or empty");
        }

        if (!AirCodeManager.checkQrcode(qrCodeStr)) {
            return null;
        }
        QrcodeContent content = AirCodeManager.parseQrcodeContent(qrCodeStr);
        if (content == null) {
            RLog.i(TAG, "qrcode 内容为空!");
            if (AirCodeManager.isLegalQrcode(qrCodeStr)) {
                RLog.i(TAG, "二维码错误,不支持协议:" + ErrorInfo.ERROR_UNSUPPORT_PROTOCOL);
            } else {
                RLog.i(TAG, "二维码不合法! " + ErrorInfo.ERROR_ILLEGAL_QRCODE);
            }
            return null;
        }
        RLog.i(TAG, "qrcode 内容:" + content.toString());
        mConnectionInfo = ConnectionInfo.transformQrcodeContent(content);
        return mConnectionInfo;
    }

    /**
     * 根据连接信息连接服务器
     */
    public synchronized void connect(ConnectionInfo info, boolean isUseApConnect, ServerConnectCallback callback) {
        mLinkInfo = null;
        // Only one attempt may run at a time. A second call while CONNECTING returns without any
        // callback, and mLinkInfo has already been cleared by then.
        if (mStatus == ConnectStatus.CONNECTING) {
            RLog.d(TAG, "connect, Already in the connection!!!");
            return;
        }

        mConnectionInfo = info;
        ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTING);
        mStatus = ConnectStatus.CONNECTING; //修改为正在连接状态
        // 连接服务器回调
        mCallback = callback;
        mInfo = info;  //wifi账号密码

        // On failure ensureWifiEnabled reports ERROR_WIFI_NOT_ENABLEED itself, and showConnectFail
        // sets both statuses back to IDLE from the CONNECTING state just set.
        if (ensureWifiEnabled() == false) {
            return;
        }
        // The current SSID is read once and compared below with info's SSID to tell whether the
        // phone is already on the receiver's Wi-Fi.
        String wifiName = NetworkUtil.getWifiName(ScreenShare.getInstance().getContext());
        RLog.d(TAG, "连接信息: " + info);
        shouldTryAgain = true;

        // At least one of the LAN IP and the AP IP is needed, or there is nothing to connect to.
        if ((TextUtils.isEmpty(info.getIp())) && TextUtils.isEmpty(info.getApIp())) {
            showConnectFail(ErrorInfo.ERROR_NO_CONNECT_IP);
            return;
        }

        if (!TextUtils.isEmpty(info.getApIp()) && !TextUtils.isEmpty(info.getIp())) {
            shouldTryAgain = true;
        } else {
            shouldTryAgain = false;
        }

        //连接ap 字段与ip相互兜底
        if (TextUtils.isEmpty(info.getIp())) {
            // This changes the caller's ConnectionInfo. From here on ip is never empty, because
            // the case with both addresses empty has already returned. An apIp-only target with an
            // SSID is therefore forced into AP mode without a retry.
            info.setIp(info.getApIp());
            isUseApConnect = true;
        }

        if (TextUtils.isEmpty(info.getSsid())) {
            // Without an SSID the phone can neither match nor join the receiver's Wi-Fi, so AP
            // mode is dropped even if the line above forced it. LAN then uses ip, which may be the
            // copied AP IP.
            isUseApConnect = false;
        }

        if (TextUtils.isEmpty(info.getApIp())) {
            // With no AP IP there is no AP route at all. Example: ip set, apIp empty, ssid set
            // gives a single LAN attempt with no retry.
            isUseApConnect = false;
            shouldTryAgain = false;
        }

        CrcpManager.getInstance().setAuthKey("MAXHUB");
        Context context = ScreenShare.getInstance().getContext();
        //处理连接
        // 如果使用ap连接
        if (isUseApConnect) {
            // 如果ssid与当前wifi相同, 直接通过ap连接
            if (!TextUtils.isEmpty(info.getSsid()) && info.getSsid().equals(wifiName)) {
                // The phone is already on the receiver's network, so it connects over AP directly.
                // If shouldTryAgain is still true, a failure here is retried once over LAN through
                // onError.
                connectToServerOnAp(info);
            } else {
                // 是否允许同步wifi连接ap
                if (ScreenShare.getInstance().getConfig().isUseApConnect()) {
                    // The phone is on a different network and the config allows Wi-Fi sync, so it
                    // first joins the receiver's Wi-Fi and then connects over AP.
                    syncWifiToApAndConnectOnAp(info);
                } else {
                    shouldTryAgain = false;
                    // Wi-Fi sync is not allowed by the config, so this falls back to a single LAN
                    // attempt.
                    connectToServerOnLan(info, false);
                }
            }
        } else {
            // 非系统应用且目标SDK版本大于等于29时不能同步wifi, 不再重试
            if (!SystemUtil.isSystemApp(context) && SystemUtil.getAppTargetSdkVersion(context) >= Build.VERSION_CODES.Q) {
                shouldTryAgain = false;  //不重新连接
            }
            // LAN is tried first. The config flag decides whether a permitted retry switches to
            // Wi-Fi sync plus AP or simply repeats the LAN attempt.
            connectToServerOnLan(info, ScreenShare.getInstance().getConfig().isUseApConnect());
        }
    }

    /**
     * 连接传屏码
     */
    public synchronized void connectByAirCode(String pinCode, ServerConnectCallback serverConnectCallback) {
        mLinkInfo = null;
        // Empty input throws before any state changes apart from the cleared link info.
        if (TextUtils.isEmpty(pinCode)) {
            throw new NullPointerException("pinCode can not be null or empty");
        }

        if (mStatus == ConnectStatus.CONNECTING) {
            RLog.d(TAG, "connectByAirCode, Already in the connection!!!");
            return;
        }
        ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTING);
        mStatus = ConnectStatus.CONNECTING;
        mCallback = serverConnectCallback;
        // Pin and link-code attempts never get a LAN retry, so the first failure is final unless
        // the keep-connect branch in onError applies.
        shouldTryAgain = false;
        // The pin itself becomes the authentication key, unlike the fixed key used for QR codes.
        CrcpManager.getInstance().setAuthKey(pinCode);
        // A valid air code is parsed locally. Anything else is treated as a link code and resolved
        // asynchronously. The status stays CONNECTING during the lookup, the result is kept in
        // mLinkInfo for failure reports, and it must carry a private air code.
        if (AirCodeManager.checkPin(pinCode)) {
            parseAirCodeAndConnect(pinCode);
        } else {
            LinkCodeParse.parse(pinCode, (isSuccess, linkInfo, errorMsg) -> {
                mLinkInfo = linkInfo;
                if (isSuccess && !TextUtils.isEmpty(linkInfo.getPriAirCode())) {
                    parseAirCodeAndConnect(linkInfo.getPriAirCode());
                } else {
                    showConnectFail(ErrorInfo.ERROR_PARSE_PIN_CODE);
                }
            });
        }
    }

    //解析传屏码数据 连接局域网
    private void parseAirCodeAndConnect(String pinCode) {
        // Starting from an empty info keeps a failure report here from carrying the previous
        // attempt's target.
        mConnectionInfo = new ConnectionInfo();
        if (AirCodeManager.checkPin(pinCode)) {
            AirParseResult result = AirCodeManager.parsePinCode(pinCode);
            if (isValidAirParseResult(result)) {
                RLog.i(TAG, "传屏码:" + pinCode + "/result:" + result.getIp() + ":" + result.getPort());
                mConnectionInfo = ConnectionInfo.transformAirCodeContent(result);
                // Air-code connections use LAN only, with no Wi-Fi sync fallback.
                connectToServerOnLan(mConnectionInfo, false);
            } else {
                showConnectFail(ErrorInfo.ERROR_PARSE_PIN_CODE);
            }
        } else {
            RLog.e(TAG, "传屏码:" + pinCode + ", parse error!!!");
            showConnectFail(ErrorInfo.ERROR_PARSE_PIN_CODE);
        }
    }

    private boolean isValidAirParseResult(AirParseResult result) {
        if (result != null && !TextUtils.isEmpty(result.getIp())) {
            String ip = result.getIp();
            return !"0".equals(ip) && !"0.0.0.0".equals(ip) && result.getPort() != 0 ? true : false;
        }
        return false;
    }

    /**
     * 同局域网连接
     */
    private void connectToServerOnLan(ConnectionInfo info, boolean syncAp) {
        RLog.d(TAG, "connectToServerOnLan info:" + info);
        // TYPE_LAN is used for LAN and TYPE_AP for AP. Both LAN and AP attempts use the same Wi-Fi
        // sync timeout from Config.
        connectToServerInternal(info, ConnectSession.TYPE_LAN, Config.MAX_SYNC_WIFI_TIMEOUT, syncAp);
    }

    /**
     * Ap连接
     */
    private void connectToServerOnAp(ConnectionInfo info) {
        RLog.d(TAG, "connectToServerOnAp info:" + info);
        // An AP attempt never falls back to Wi-Fi sync. A later retry, if any, goes through LAN.
        connectToServerInternal(info, ConnectSession.TYPE_AP, Config.MAX_SYNC_WIFI_TIMEOUT, false);
    }

    /******同步wifi and AP连接****************/
    private void syncWifiToApAndConnectOnAp(final ConnectionInfo info) {
        // Checks run in a fixed order: location services on, location permission granted, in-app
        // Wi-Fi joining allowed. The first check that fails reports its own error and returns, so
        // WifiConnector is never called.
        RLog.i(TAG, "syncWifiToApAndConnectOnAp info:" + info);
        Context context = ScreenShare.getInstance().getContext();
        //同步wifi需要同时满足地理位置打开且存在定位权限
        if (!GpsUtils.isOpen(context)) {
            showConnectFail(ErrorInfo.ERROR_GPS_NOT_OPEN);
            return;
        }

        // 没有定位权限, 不支持
        if (GpsUtils.isLeakPermission(context)) {
            showConnectFail(ErrorInfo.ERROR_GPS_NO_PERMISSION);
            return;
        }

        // 是否支持在应用内连接wifi
        if (isNeedConnectWifi() == false) {
            showConnectFail(ErrorInfo.ERROR_ANDROID_Q_NOT_SUPPORT);
            return;
        }

        // WifiConnector reports through this listener. A successful join starts the AP connection
        // with mIsKeepConnectWhenFail set, which turns on the keep-trying branch in onError.
        mWifiConnector.connect(info, mWifiManager, new IConnectWifiListener() {
            @Override
            public void onStart(String msg) {
                RLog.i(TAG, "SyncWifiTask onStart: " + msg);
            }

            @Override
            public void onSuccess(String msg) {
                RLog.i(TAG, "SyncWifiTask onStart: " + msg);
                mIsKeepConnectWhenFail = true;
                connectToServerInternal(info, ConnectSession.TYPE_AP, Config.MAX_SYNC_WIFI_TIMEOUT, false);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                RLog.i(TAG, "SyncWifiTask onStart: " + errorMsg);
                mIsKeepConnectWhenFail = false;
                // A failed join is reported as missing 5 GHz support when the device lacks it, and
                // otherwise as changed Wi-Fi settings.
                if (!mWifiManager.is5GHzBandSupported()) {
                    showConnectFail(ErrorInfo.ERROR_WIFI_NOT_SUPPORT_5G);
                } else {
                    showConnectFail(ErrorInfo.ERROR_WIFI_CONFIG_CHANGED);
                }
            }

            @Override
            public void onWifiChange(WifiStatus status) {
                // Wi-Fi state changes are passed straight to the current callback.
                if (mCallback != null) {
                    mCallback.onWifiChange(status);
                }
            }
        });
    }

    /**
     * android系统版本大于等于10, targetSdkVersion >= 29, 非系统应用不能在apk内部同步wifi
     *
     * @return true:可以同步
     */
    private boolean isNeedConnectWifi() {
        Context context = ScreenShare.getInstance().getContext();
        if (SystemUtil.isSystemApp(context)) {
            //系统应用
            return true;
        } else {
            // Examples: a normal app targeting 28 on Android 10 gives true; one targeting 29 on
            // Android 10 gives false; any target on Android 9 gives true.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || SystemUtil.getAppTargetSdkVersion(context) < Build.VERSION_CODES.Q;
        }
    }

    /**
     * @param syncApWhenFail 失败重试时是否同步wifi并通过ap连接
     * @param timeout        超时时间
     */
    private void connectToServerInternal(final ConnectionInfo info, int linkType, int timeout, boolean syncApWhenFail) {
        // Any running task is cancelled first, which calls mConnectSession.cancelConnect through
        // onCancelled, so only one blocking connect runs. The status is set to CONNECTING again
        // because retries also enter here.
        cancelConnectingTask();
        ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTING);
        mStatus = ConnectStatus.CONNECTING;

        // 创建异步耗时任务
        mSimpleRxTask = new SimpleRxTask<Integer, ConnectionInfo>() {
            @Override
            protected ConnectionInfo doInBackground() throws Exception {
                ConnectSession connectSession = mConnectSession;
                // A missing callback fails the attempt inside the task, so the error reaches
                // onError like any other failure.
                if (mCallback == null) {
                    throw new SessionException(ErrorInfo.genConnectFailError(ErrorInfo.ERROR_CONNECT_FAIL));
                }
                // 使用安全模式连接
                if (mCallback instanceof SafeModeConnectCallback) {
                    SafeModeConnectCallback callback = (SafeModeConnectCallback) mCallback;
                    connectSession.blockToConnectToServer(info, linkType, timeout, callback);
                } else {
                    connectSession.blockToConnectToServer(info, linkType, timeout, null);
                }
                // Returns the same info, so onSuccess reports the target that was actually
                // connected.
                return info;
            }

            @Override
            protected void onCancelled() {
                RLog.w(TAG, "取消连接服务");
                mConnectSession.cancelConnect();
            }

            @Override
            protected void onSuccess(ConnectionInfo info) {
                RLog.i(TAG, "服务连接成功 info : " + info);
                showConnectSuccess(info);
            }

            @Override
            protected void onError(Throwable t) {
                ErrorInfo unknownError = null;
                // A safe-mode handshake timeout is taken to mean the receiver has no safe mode, so
                // retrying is pointless.
                if (t instanceof SessionException) {
                    unknownError = ((SessionException) t).getErrorInfo();
                    //安全模式协议握手超时 即刻返回 认为对端无安全模式
                    if (unknownError == ErrorInfo.SAFE_MODE_REQUEST_TIMEOUT) {
                        shouldTryAgain = false;
                    }
                }
                // 是否需要重试
                if (shouldTryAgain) {
                    // One more attempt is started, and the flag is cleared afterwards so that
                    // attempt's failure is final.
                    RLog.w(TAG, "连接异常!");
                    // 尝试二次连接
                    if (syncApWhenFail) {
                        // 同步链接wifi 一定是ap类型
                        syncWifiToApAndConnectOnAp(info);
                    } else {
                        // 尝试重新lan连接
                        connectToServerOnLan(info, false);
                    }
                    // 禁止进行二次操作
                    shouldTryAgain = false;
                } else {
                    // The final failure is decided in this order: no 5 GHz support, then a
                    // SessionException, then anything else as ERROR_UNKNOWN.
                    mStatus = ConnectStatus.IDLE;
                    RLog.e(TAG, "连接异常!", t);
                    // 不支持 5g wifi ， 直接提示
                    if (!mWifiManager.is5GHzBandSupported()) {
                        mIsKeepConnectWhenFail = false;
                        showConnectFail(ErrorInfo.ERROR_WIFI_NOT_SUPPORT_5G);
                    } else if (t instanceof SessionException) {
                        boolean isHaveSsid = false;

                        if (info != null && !TextUtils.isEmpty(info.getSsid())) {
                            isHaveSsid = true;
                        }

                        boolean isLinkInfoWifiOrAp = false;
                        if (isHaveSsid) {
                            // True when the phone is on the receiver's SSID or connected to its AP
                            // IP.
                            isLinkInfoWifiOrAp = info.getSsid().equals(NetworkUtil.getWifiName(ScreenShare.getInstance().getContext())) || NetworkUtil.isConnectAp(info.getApIp());
                        }

                        // After a successful Wi-Fi sync, with a callback that is not safe-mode and
                        // the phone on the receiver's network, this reports
                        // ERROR_WIFI_NO_INTERNET, sets CONNECTING again and starts another AP
                        // attempt with the same timeout. Since shouldTryAgain is false, each
                        // failure comes back here, so the loop continues while these conditions
                        // hold or until a cancel clears mIsKeepConnectWhenFail.
                        if (mIsKeepConnectWhenFail && !(mCallback instanceof SafeModeConnectCallback) && isHaveSsid && isLinkInfoWifiOrAp) {
                            showConnectFail(ErrorInfo.ERROR_WIFI_NO_INTERNET);
                            ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTING);
                            mStatus = ConnectStatus.CONNECTING;
                            // 手机已经连上AP, 所以一定是AP链接
                            connectToServerInternal(info, ConnectSession.TYPE_AP, timeout, syncApWhenFail);
                            RLog.i(TAG, "onError crcp 连接失败，继续尝试");
                        } else {
                            //连接失败 无法区分是业务层阻塞超时 还是暂时无法连接
                            mIsKeepConnectWhenFail = false;
                            // Reports the session's own ErrorInfo when the keep-trying conditions
                            // are not met.
                            showConnectFail(unknownError);
                        }
                    } else {
                        mIsKeepConnectWhenFail = false;
                        showConnectFail(ErrorInfo.ERROR_UNKNOWN);
                    }
                }
            }
        };
        mSimpleRxTask.start();
    }

    /*** 取消连接 对外暴露 ***/
    public void cancelConnectingSession() {
        // Also stops a pending link-code lookup and turns off the keep-trying loop, even when no
        // attempt is running.
        LinkCodeParse.cancel();
        mIsKeepConnectWhenFail = false;
        RLog.i(TAG, "cancelConnectingSession: " + ScreenShare.getInstance().getStatus() + ", connectStatus: " + mStatus);
        // 手动点击取消...
        if (mStatus == ConnectStatus.CONNECTING) {
            mStatus = ConnectStatus.IDLE;
            ScreenShare.getInstance().setStatus(ScreenShareStatus.IDLE);
            // 手动取消连接服务器的异步任务
            cancelConnectingTask();
            // This code only starts a Wi-Fi sync when this config flag is on, so there is nothing
            // to cancel otherwise.
            if (ScreenShare.getInstance().getConfig().isUseApConnect()) {
                cancelSyncWifiTask();
            }
        }
    }

    private void cancelConnectingTask() {
        // Only a task that is still running and not yet cancelled is cancelled and dropped. A
        // finished task's reference is kept.
        if (mSimpleRxTask != null && !mSimpleRxTask.isCancelled() && mSimpleRxTask.isRunning()) {
            RLog.i(TAG, "取消之前的连接");
            mSimpleRxTask.cancel();
            mSimpleRxTask = null;
        }
    }

    /**
     * 取消同步wifi任务
     */
    private void cancelSyncWifiTask() {
        if (mWifiConnector != null) {
            mWifiConnector.cancel();
        }
    }

    /**
     * 取消连接任务, 同时请求删除网络
     */
    public void cancelConnectTaskAndRemoveNet() {
        // 手动点击取消...
        if (mStatus == ConnectStatus.CONNECTING) {
            // Like cancelConnectingSession, but it also deletes the network WifiConnector added.
            // It neither stops a link-code lookup nor resets mIsKeepConnectWhenFail.
            mStatus = ConnectStatus.IDLE;
            ScreenShare.getInstance().setStatus(ScreenShareStatus.IDLE);
            // 手动取消连接服务器的异步任务
            cancelConnectingTask();
            if (mWifiConnector != null) {
                mWifiConnector.deleteWifi();
            }
        }
    }

    /**
     * 连接成功
     */
    private void showConnectSuccess(ConnectionInfo info) {
        // Clears the keep-trying flag so a later failure on this session cannot restart the AP
        // loop.
        mStatus = ConnectStatus.CONNECTED; //修改为已连接
        mIsKeepConnectWhenFail = false;

        ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTED);
        // The name comes from info's SSID first. Without one, getDeviceName tries the session's
        // device name and then the current Wi-Fi name.
        String deviceName = info.getSsid();
        if (deviceName == null) {
            deviceName = getDeviceName();
        }

        // The air-connect listener is told before the CRCP listener is added and before the
        // callback runs.
        if (getLinkCodeListener() != null) {
            getLinkCodeListener().onSuccess(deviceName);
        }

        RLog.i(TAG, "showConnectSuccess");
        ScreenShare.getInstance().addCrcpListener();

        // Both onSuccess overloads run, name first and then the ConnectionInfo.
        if (mCallback != null) {
            //设备名
            mCallback.onSuccess(deviceName);
            //连接信息
            mCallback.onSuccess(info);
        }
    }

    /**
     * 连接失败
     */
    private void showConnectFail(ErrorInfo errorInfo) {
        mStatus = ConnectStatus.IDLE;
        // ERROR_WIFI_NO_INTERNET leaves the global status alone because the keep-trying branch
        // sets it to CONNECTING again right away. Every other error sets it to IDLE.
        if (errorInfo.getId() != ErrorInfo.ERROR_WIFI_NO_INTERNET.getId()) {
            ScreenShare.getInstance().setStatus(ScreenShareStatus.IDLE);
            mStatus = ConnectStatus.IDLE;
        }

        //错误描述
        String errorDescription = errorInfo.getDescription(ScreenShare.getInstance().getContext());
        //错误代码
        int eId = errorInfo.getId();
        // An error code of zero is replaced by the id before logging, and this changes the
        // ErrorInfo object that was passed in.
        if (errorInfo.getErrorCode() == 0) {
            errorInfo.setErrorCode(errorInfo.getId());
        }
        RLog.e(TAG, "连接失败: " + errorDescription + " " + errorInfo.getErrorCode());

        if (getLinkCodeListener() != null) {
            // The link info is null unless this attempt came through a link-code lookup.
            getLinkCodeListener().onConnectFail(mLinkInfo, errorDescription, eId);
        }

        // All four onError overloads run in this order, so a callback only needs to handle the one
        // it cares about.
        if (mCallback != null) {
            //错误原因
            mCallback.onError(errorDescription, eId);
            //连接信息&错误码
            mCallback.onError(mConnectionInfo, errorDescription, eId);
            //ErrorInfo
            mCallback.onError(errorInfo);
            //连接信息&错误码
            mCallback.onError(mConnectionInfo, errorInfo);
        }
    }

    private boolean ensureWifiEnabled() {
        //Wi-Fi打开 / 未打开
        if (!NetworkUtil.isWifiEnabled(ScreenShare.getInstance().getContext())) {
            showConnectFail(ErrorInfo.ERROR_WIFI_NOT_ENABLEED);
            return false;
        }
        return true;
    }

    /**
     * 获取当前会话的设备名称, 获取不到时使用当前wifi名
     */
    public String getDeviceName() {
        // Prefers the name the receiver reports for the current session, and falls back to the
        // current Wi-Fi name when that name is missing or empty.
        DeviceInfo deviceInfo = CrcpManager.getInstance().getDeviceInfoOffer().getDeviceInfo(CrcpManager.getInstance().getSessionId());
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            return deviceInfo.getDeviceName();
        }
        return NetworkUtil.getWifiName(ScreenShare.getInstance().getContext());
    }

    //验证传屏码合法性
    public boolean checkPin(String pinCode) {
        if (TextUtils.isEmpty(pinCode)) {
            return false;
        }

        return AirCodeManager.checkPin(pinCode);
    }

    //解析传屏码
    public PinCodeInfo parsePinCode(String pinCode) {
        PinCodeInfo info = new PinCodeInfo();
        // Input shorter than 6 characters or an invalid pin returns an empty PinCodeInfo rather
        // than null.
        if (TextUtils.isEmpty(pinCode) || pinCode.length() < 6) {
            return info;
        }

        if (AirCodeManager.checkPin(pinCode)) {
            AirParseResult result = AirCodeManager.parsePinCode(pinCode);
            info = new PinCodeInfo(result.getIp(), result.getPort());
        }
        return info;
    }

    // 解析传屏码
    public void parseLinkCode(String pinCode, LinkCodeParseResult callback) {
        // Only forwards to LinkCodeParse. Unlike connectByAirCode, it neither updates mLinkInfo
        // nor starts a connection.
        LinkCodeParse.parse(pinCode, callback);
    }

    public void cancelLinkCodeParse() {
        RLog.d(TAG, "cancelLinkCodeParse");
        LinkCodeParse.cancel();
    }

    @Override
    public void destroy() {
        // Turns off the keep-trying loop first, then disconnects.
        mIsKeepConnectWhenFail = false;
        //断开连接
        disconnect();
    }

    public String getConnectIp() {
        // Checks ScreenShare's global status, while getConnectedIp below checks this manager's own
        // mStatus.
        if (ScreenShare.getInstance().isConnected()) {
            return mConnectSession.getConnectedIp();
        }

        return "";
    }

    public boolean isConnected() {
        return mStatus == ConnectStatus.CONNECTED;
    }

    public ConnectSession getConnectSession() {
        return mConnectSession;
    }

    public String getConnectedIp() {
        if (isConnected()) {
            return mConnectSession.getConnectedIp();
        }

        return "";
    }

    public ConnectStatus getConnectStatus() {
        return mStatus;
    }

    // 是否支持投屏
    public boolean isSupportMirror() {
        // Each capability check returns false when not connected, and otherwise looks for a
        // service name in the list the receiver advertises.
        if (isConnected()) {
            return CrcpManager.getInstance().getServerServices().contains("video_mirror.c");
        }

        return false;
    }

    // 是否支持多媒体
    public boolean isSupportMedia() {
        if (isConnected()) {
            return CrcpManager.getInstance().getServerServices().contains("media_transfer.s");
        }

        return false;
    }

    // 是否支持图片
    public boolean isSupportPhoto() {
        if (isConnected()) {
            return CrcpManager.getInstance().getServerServices().contains("photo_transfer.s");
        }

        return false;
    }

    public boolean isSupportRemoteController() {
        // 是否已经连接
        if (isConnected()) {
            // 接收方需要同时支持 remote_input 与 video_mirror 服务
            List<String> serverServices = CrcpManager.getInstance().getServerServices();
            // Both services must be advertised; either one alone gives false.
            return serverServices.contains("remote_input.s") && serverServices.contains("video_mirror.s");
        }
        return false;
    }

    /**
     * 同局域网下文件传输
     *
     * @return true:支持
     */
    public boolean isSupportFileTransfer() {
        // Needs both the sender and the receiver file-transfer services on top of a live
        // connection.
        return isConnected() && CrcpManager.getInstance().getServerServices().contains("file_transfer.sender") && CrcpManager.getInstance().getServerServices().contains("file_transfer.receiver");
    }

    public boolean isSupportAppManager() {
        if (isConnected()) {
            // Compares the receiver's reported OS name without regard to case.
            String os = ScreenShare.getInstance().getDeviceInfoManager().getProperty("osName");
            return os.equalsIgnoreCase("Android");
        }
        return false;
    }

    public IAirConnectListener getLinkCodeListener() {
        return ScreenShare.getInstance().getIAirConnectListener();
    }

    /**
     * 获取对端网络信息,此接口需在投屏成功后获取
     *
     * @return NetInfo
     */
    public NetInfo getReceiverNetInfo() {
        // Returns null when not connected, when the NetInfo property is empty, or when reading or
        // parsing it throws.
        if (ScreenShare.getInstance().isConnected()) {
            try {
                String netInfoStr = CrcpManager.getInstance().getDeviceInfoOffer().getProperty(CrcpManager.getInstance().getSessionId(), "NetInfo");
                if (!TextUtils.isEmpty(netInfoStr)) {
                    NetInfo netInfo = GsonUtil.GsonToBean(netInfoStr, NetInfo.class);
                    RLog.i(TAG, "getReceiverNetInfo: " + netInfo);
                    return netInfo;
                }
            } catch (Exception e) {
                RLog.i(TAG, "getReceiverNetInfo: " + e.toString());
                e.printStackTrace();
            }
        }
        return null;
    }

    //断开连接
    public void disconnect() {
        // Cancels any attempt, forces both statuses to IDLE whatever the state
        // (cancelConnectingSession only does so while connecting), then closes the session.
        cancelConnectingSession();//取消链接
        mStatus = ConnectStatus.IDLE;
        ScreenShare.getInstance().setStatus(ScreenShareStatus.IDLE);
        getConnectSession().disconnect(); //断开session
    }
}
