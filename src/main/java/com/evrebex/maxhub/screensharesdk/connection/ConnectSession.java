/*
 * Blocks a caller until a CRCP session with the receiver is up, pairing a polling loop with
 * asynchronous callbacks from CrcpManager. blockToConnectToServer resets the shared flags, picks
 * the AP or LAN address, and loops until a deadline. A doConnect is issued whenever
 * mDoConnectAgain is set, and each pass waits up to 50 ms on a semaphore that onConnectSuccess
 * releases. Failure callbacks either re-arm a retry or raise mIsNeedExitConnect to end the loop,
 * and a safe-mode code request pushes the deadline out. cancelConnect, disconnect and the getters
 * act on the same atomic state from other threads.
 */
package com.evrebex.maxhub.screensharesdk.connection;

import com.evrebex.maxhub.crcp.ConnectCallback;
import com.evrebex.maxhub.crcp.ErrorCode;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventManager;
import com.evrebex.maxhub.screensharesdk.SafeModeConnectCallback;
import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @Desc 实现连接功能
 */
public class ConnectSession {

    private static final String TAG = "SessionManager";
    /**
     * 65 s; replaces the caller's deadline once the receiver asks for a safe-mode code.
     */
    private static final int SAFE_MODE_TIME_OUT = 65 * 1000;
    private static final int RECEIVER_API_PORT = 7434;

    public static final int TYPE_LAN = 1;
    public static final int TYPE_AP = 2;
    /**
     * Nanoseconds per millisecond: System.nanoTime() / DENOMINATOR gives a monotonic millisecond
     * clock, e.g. 5,000,000,000 ns becomes 5000 ms.
     */
    private static final int DENOMINATOR = 1000000;
    private static final int SAFEMODE_WAITING_TIME = 60;
    private ConnectionInfo mConnectionInfo;
    /**
     * 已经连接上接收端的IP，热点模式时，为tvIp，局域网模式时，为staIp
     */
    private String mConnectedIp;

    /**
     * 是否已连接上接收端
     */
    private AtomicBoolean mIsConnected;
    /**
     * Set when a fresh connectToServer call should be issued on the next loop pass; resetStatus
     * arms it for the first attempt and an AP-mode connect error re-arms it.
     */
    private AtomicBoolean mDoConnectAgain;
    /**
     * Starts with no permits; onConnectSuccess releases one, and the loop's tryAcquire turns that
     * permit into success.
     */
    private Semaphore mSessionWaiter;
    private SafeModeConnectCallback mSafeModeConnectCallback;
    /**
     * 是否需要使用Safemode
     */
    private AtomicBoolean mIsSafeModeNeeded;
    /**
     * Last failure reason from onConnectFail; volatile because the callback thread writes it and
     * the connecting thread reads it when throwing.
     */
    private volatile ErrorInfo mErrorInfo;
    private int mConnectIpType;
    private AtomicBoolean mIsCancel;
    /**
     * Raised by a non-retryable failure so the loop stops before the deadline and throws
     * mErrorInfo.
     */
    private AtomicBoolean mIsNeedExitConnect;
    /**
     * 连接的超时时间戳
     */
    private AtomicLong mMaxTimeoutMsPts;

    public ConnectSession() {
        RLog.d(TAG, "ConnectSession: " + hashCode());
        mIsConnected = new AtomicBoolean();
        mDoConnectAgain = new AtomicBoolean(false);
        mSessionWaiter = new Semaphore(0);
        mIsSafeModeNeeded = new AtomicBoolean(false);
        mIsCancel = new AtomicBoolean(false);
        mIsNeedExitConnect = new AtomicBoolean(false);
        mMaxTimeoutMsPts = new AtomicLong(0);
    }

    /**
     * Clears all per-attempt state, including stale semaphore permits from an earlier success, so
     * an earlier run cannot decide this one; it also arms the first doConnect.
     */
    private void resetStatus() {
        mErrorInfo = null;
        mSessionWaiter.drainPermits();
        mIsConnected.set(false);
        mIsSafeModeNeeded.set(false);
        mIsCancel.set(false);
        mDoConnectAgain.set(true);
        mIsNeedExitConnect.set(false);
    }

    /**
     * 进行当前的连接
     *
     * @param connectionInfo 当前传入的参数
     * @param timeoutMs      超时时间
     * @param callback       开启safemode的参数
     */
    public void blockToConnectToServer(ConnectionInfo connectionInfo, int connectType, int timeoutMs,
            SafeModeConnectCallback callback)
            throws SessionException, InterruptedException {
        RLog.d(TAG, "blockToConnectToServer");
        // A second call while connected returns at once without touching the existing session.
        if (mIsConnected.get()) {
            RLog.d(TAG, "Already connect to Service");
            return;
        }
        resetStatus();

        mSafeModeConnectCallback = callback;
        mConnectIpType = connectType;

        // A non-null callback is the only thing that enables safe mode for this attempt; CRCP
        // reads it through isSafeModeNeeded.
        if (callback != null) {
            mIsSafeModeNeeded.set(true);
        }
        synchronized (ConnectSession.class) {
            mConnectionInfo = connectionInfo;
        }
        // Deadline in monotonic milliseconds: with timeoutMs 10000 and a clock of 5000 ms it
        // becomes 15000.
        mMaxTimeoutMsPts.set((System.nanoTime() / DENOMINATOR) + timeoutMs);
        String finalIp;
        if (mConnectIpType == TYPE_AP) {
            finalIp = connectionInfo.getApIp();
        } else {
            finalIp = connectionInfo.getIp();
        }
        while (System.nanoTime() / DENOMINATOR < mMaxTimeoutMsPts.get()
                && !mIsNeedExitConnect.get()) {
            // Cancellation returns without an exception and without closing the session, within
            // about one 50 ms poll after cancelConnect.
            if (mIsCancel.get()) {
                RLog.d(TAG, "blockToConnectToServer is cancle");
                return;
            }
            if (mDoConnectAgain.get()) {
                mDoConnectAgain.set(false);
                doConnect(finalIp, connectionInfo.getPort());
            }
            // Waits at most 50 ms per pass so the cancel, exit and retry flags are re-read
            // regularly.
            if (mSessionWaiter.tryAcquire(50, TimeUnit.MILLISECONDS)) {
                onConnectToServerSuccess();
                return;
            }
        }
        // If the deadline passes before any failure callback, mErrorInfo is still null and the
        // exception carries ERROR_CONNECT_TIMEOUT.
        onConnectToServerFailed();
    }

    /**
     * 连接成功
     */
    private void onConnectToServerSuccess() {
        mIsConnected.set(true);
    }

    /**
     * 连接失败
     */
    private void onConnectToServerFailed() throws SessionException {
        RLog.w(TAG, "fail, throw error connect timeout");
        // Clears listeners and closes the CRCP session before throwing, whichever reason ended the
        // loop.
        disConnectServer();
        // connect fail
        throw new SessionException(mErrorInfo != null ? mErrorInfo : ErrorInfo.ERROR_CONNECT_TIMEOUT);
    }

    public String getConnectedIp() {
        return mConnectedIp;
    }

    /**
     * 进行连接
     *
     * @param ip 需要连接的地址
     */
    private void doConnect(String ip, int port) {

        RLog.d(TAG, "doConnect " + ip + "/" + NetworkUtil.getWifiIpString() + "/" + port);
        // The callbacks below talk to the waiting loop only through the atomic fields, mErrorInfo
        // and the semaphore.
        CrcpManager.getInstance().connectToServer(ip, port, new CrcpManager.OnCrcpConnectCallback() {
            @Override
            public void onConnectSuccess() {
                mConnectedIp = ip;
                RLog.d(TAG, "onConnectSuccess");
                mDoConnectAgain.set(false);
                mSessionWaiter.release();
            }

            @Override
            public void onConnectFail(int errorCode) {
                mConnectedIp = "";
                RLog.d(TAG, "onConnectFail: " + errorCode);
                // A safe-mode request timeout gets its own error; every other code maps to
                // ERROR_CONNECT_FAIL, and the raw code is stored on the chosen ErrorInfo.
                if (errorCode == ErrorCode.CRCP_SAFE_MODE_REQUEST_TIMEOUT) {
                    mErrorInfo = ErrorInfo.SAFE_MODE_REQUEST_TIMEOUT;
                } else {
                    mErrorInfo = ErrorInfo.ERROR_CONNECT_FAIL;
                }
                mErrorInfo.setErrorCode(errorCode);
                // Only a plain connect error in AP mode is retried, with the loop re-issuing
                // doConnect on its next pass until the deadline; any other code, or any code in
                // LAN mode, ends the loop with this error.
                if (errorCode == ErrorCode.CRCP_CONNECT_ERROR && mConnectIpType == TYPE_AP) {
                    mDoConnectAgain.set(true);
                } else {
                    RLog.d(TAG, "Error code is " + errorCode + ", need to exit connect and throw error");
                    // 其他错误码需要跳出连接循环抛出异常
                    mDoConnectAgain.set(false);
                    mIsNeedExitConnect.set(true);
                }
            }

            @Override
            public boolean isSafeModeNeeded() {
                RLog.d(TAG, "isSafeModeNeeded: " + mIsSafeModeNeeded.get());
                return mIsSafeModeNeeded.get();
            }

            @Override
            public void requestSafeModeCode(ConnectCallback.SafeModeCodeChecker checker) {
                RLog.d(TAG, "requestSafeModeCode");
                // Sets the deadline to 65 s from now, which may be longer or shorter than what
                // remained of timeoutMs.
                mMaxTimeoutMsPts.set((System.nanoTime() / DENOMINATOR) + SAFE_MODE_TIME_OUT);
                if (mSafeModeConnectCallback != null) {
                    // The lambda forwards the code the user enters to CRCP's checker.
                    mSafeModeConnectCallback.requestSafeModeCode(
                            safeModeCode -> checker.check(safeModeCode));
                }
            }
        });
    }

    /**
     * 断开网络连接
     */
    public void disconnect() {
        RLog.d(TAG, "disconnect");
        // Acts only when a connection was recorded; after a failed or cancelled attempt this
        // returns at once.
        if (!mIsConnected.get()) {
            RLog.d(TAG, "Already Disconnect from server!");
            return;
        }
        disConnectServer();
        mIsConnected.set(false);
    }

    public void cancelConnect() {
        // The flag is set before asking CrcpManager to cancel, so the loop exits on its next
        // check.
        mIsCancel.set(true);
        CrcpManager.getInstance().cancelConnect();
    }

    /**
     * 用于获取当前的连接参数
     *
     * @return 当前的连接参数
     */
    public ConnectionInfo getConnectionInfo() {
        // Uses the same class-level lock as the write in blockToConnectToServer, so the value is
        // published across threads; the lock is per class, not per instance.
        synchronized (ConnectSession.class) {
            return mConnectionInfo;
        }
    }

    /**
     * 清除事件监听并关闭与接收端的会话
     */
    private void disConnectServer() {
        EventManager.getInstance().clearListener();
        CrcpManager.getInstance().closeSession();
    }

    public boolean isConnected() {
        return mIsConnected.get();
    }
}
