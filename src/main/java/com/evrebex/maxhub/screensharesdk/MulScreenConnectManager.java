/*
 * Connects to several boards one after another and tracks the resulting sessions through
 * CrcpManager's session ID list. connect runs on a single background thread, dials each
 * ConnectionInfo in turn and waits up to fifteen seconds per device. It then reports overall
 * success if any session ID exists. Each successful device registers a disconnect watcher, which
 * reports onAllDisConnect once no session remains. checkAudit applies for share on every session
 * and folds the answers into one allowed or denied result, and destroy stops the worker and
 * removes the watcher.
 */
package com.evrebex.maxhub.screensharesdk;

import com.evrebex.maxhub.crcp.ConnectCallback;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.event.EventManager;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.status.MulStatus;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MulScreenConnectManager implements IManager {

    private static final String TAG = MulConnectListener.class.getSimpleName();
    private MulConnectListener mListener;
    /**
     * mIsAuditAllowed is a flag, so onAllowed fires once. mAuditFailCount counts denials. Each
     * checkAudit call resets both.
     */
    private boolean mIsAuditAllowed = false;
    private int mAuditFailCount = 0;

    /**
     * With a single thread, connect batches never overlap and devices are dialed strictly in list
     * order.
     */
    private ExecutorService mExecutorService = Executors.newSingleThreadExecutor();
    /**
     * Guards against a second batch: a connect call made while one runs still replaces mListener,
     * but it queues no work and its listener gets no callback.
     */
    private AtomicBoolean isCanConnect = new AtomicBoolean(true);


    /**
     * Throws unless multi-mirror was enabled in the ScreenShare config, so that setting must come
     * before construction.
     */
    public MulScreenConnectManager() {
        boolean multiConnect = ScreenShare.getInstance().getConfig().isEnableMultiMirror();

        if (!multiConnect) {
            throw new RuntimeException("you need use ScreenShare.getInstance().getParameters().enableMultiMirror(true) first");
        }
    }

    public void connect(List<ConnectionInfo> infos, MulConnectListener listener) {
        // Null or empty input fails at once on the caller's thread; every other result arrives on
        // the worker thread.
        if (infos == null || infos.isEmpty()) {
            listener.onFail(MulStatus.FAIL_INFO_EMPTY, "infos is null or empty");
            return;
        }
        mListener = listener;
        if (isCanConnect.get()) {
            isCanConnect.set(false);

            mExecutorService.execute(() -> {
                int size = infos.size();

                // The interrupt check lets shutdownNow from destroy end the loop between devices.
                for (int i = 0; i < size && !Thread.currentThread().isInterrupted(); i++) {
                    CountDownLatch latch = new CountDownLatch(1);
                    ConnectionInfo info = infos.get(i);
                    connectTask(i, info, latch, listener);
                }

                // The outcome is judged from CrcpManager's session IDs, not from per-device
                // results; for example, three infos with one connected leave one ID and give
                // onOneOfThenSuccess.
                String[] ids = CrcpManager.getInstance().getSessionIds();

                if (ids != null && ids.length != 0) {
                    listener.onOneOfThenSuccess();
                } else {
                    listener.onFail(MulStatus.ALL_CONNECT_FAIL, "all connect fail");
                }
                // The flag is reset after reporting so the next connect is accepted; an
                // interrupted batch also reaches here, because the loop simply ends.
                isCanConnect.set(true);
            });
        }
    }

    public void checkAudit(MulAuditListener listener) {
        mIsAuditAllowed = false;
        mAuditFailCount = 0;

        // With null or no ids the request counts as allowed at once.
        String[] sessionIds = CrcpManager.getInstance().getSessionIds();
        if(sessionIds != null && sessionIds.length != 0){
            // One applyForShare is made per session. For example, with two sessions the first
            // allow calls onAllowed, and onDenied fires only when the denial count reaches 2.
            for (String sessionId : sessionIds) {
                ScreenShare.getInstance()
                        .getSessionAuditManager()
                        .setListener(new SessionAudit.Listener() {
                            @Override
                            public void onRequestAllowed() {
                                // Because of the flag, later allows stay silent; denials that come
                                // after an allow are still counted.
                                if (!mIsAuditAllowed) {
                                    listener.onAllowed();
                                }
                                mIsAuditAllowed = true;
                            }

                            @Override
                            public void onRequestDenied() {
                                mAuditFailCount++;
                                // The test is equality with the session count, so onDenied fires
                                // once, on the denial that makes the count match.
                                if(mAuditFailCount == sessionIds.length){
                                    listener.onDenied();
                                }
                            }

                            @Override
                            public void onLocked(boolean isOk) {

                            }

                            @Override
                            public void onUnlocked(boolean isOk) {

                            }
                        });
                CrcpManager.getInstance()
                        .getSessionAuditClient()
                        .applyForShare(sessionId);
            }
        }else{
            listener.onAllowed();
        }

    }


    public int getConnectedCount() {
        // This is the number of live sessions in CrcpManager, or 0 when it returns null.
        String[] sessionIds = CrcpManager.getInstance().getSessionIds();
        if (sessionIds != null)
            return sessionIds.length;
        else {
            return 0;
        }
    }

    /**
     * Whichever callback fires counts the latch down, so await returns early on success, failure
     * or a safe-mode request. After 15 seconds with no callback, await times out, its result is
     * ignored and the loop moves on to the next device.
     */
    private synchronized void connectTask(int index, ConnectionInfo info, CountDownLatch latch, MulConnectListener listener) {
        try {
            RLog.d(TAG, "connectTask() called with: index = [" + index + "], info = [" + info + "]");
            CrcpManager.getInstance().connectToServer(info.getIp(), info.getPort(), new CrcpManager.OnCrcpConnectCallback() {
                @Override
                public void onConnectSuccess() {
                    RLog.i(TAG, "onConnectSuccess: " + info.getSsid());
                    listener.onDevConnectStatus(index, true, info.getSsid(), info);
                    latch.countDown();
                    // The watcher is added after every successful device, not only the first.
                    CrcpManager.getInstance().addCrcpManagerListener(mCrcpConnectListener);
                }

                @Override
                public void onConnectFail(int errorCode) {
                    RLog.i(TAG, "onConnectFail: " + info.getSsid() + " " + errorCode);
                    // On failure the error code is passed as the message string.
                    listener.onDevConnectStatus(index, false, errorCode + "", info);
                    latch.countDown();
                }

                @Override
                public void requestSafeModeCode(ConnectCallback.SafeModeCodeChecker checker) {
                    // Safe-mode codes are not handled here; such a device is reported as failed
                    // with the message "requestSafeModeCode".
                    listener.onDevConnectStatus(index, false, "requestSafeModeCode", info);
                    latch.countDown();
                }

                @Override
                public boolean isSafeModeNeeded() {
                    return false;
                }
            });
            latch.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // An interrupt, for example from destroy, reports UNKNOWN. The flag is kept, so the loop
            // stops before the remaining devices.
            latch.countDown();
            Thread.currentThread().interrupt();
            e.printStackTrace();
            listener.onFail(MulStatus.UNKNOWN, "connect fail: " + e.toString());
            RLog.i(TAG, "connectTask fail: " + e);
        }

    }

    public void disConnect() {
        // Clears the EventManager listeners and closes the session; the disconnect watcher stays
        // registered until destroy.
        EventManager.getInstance().clearListener();
        CrcpManager.getInstance().closeSession();
    }

    private CrcpManager.OnCrcpManagerListener mCrcpConnectListener = new CrcpManager.OnCrcpManagerListener() {
        @Override
        public void onDisconnected(String sessionID) {
            String[] sessionIds = CrcpManager.getInstance().getSessionIds();

            // Only a disconnect that leaves the ID list null or empty reaches mListener, which is
            // the listener from the latest connect call.
            if ((sessionIds == null || sessionIds.length == 0) && mListener != null) {
                mListener.onAllDisConnect();
            }
        }

        @Override
        public void onError(String sessionID, int errorCode) {
            String[] sessionIds = CrcpManager.getInstance().getSessionIds();

            // Errors are handled like disconnects: only when no session remains is onAllDisConnect
            // reported.
            if ((sessionIds == null || sessionIds.length == 0) && mListener != null) {
                mListener.onAllDisConnect();
            }
        }
    };

    @Override
    public void destroy() {
        mExecutorService.shutdownNow();
        CrcpManager.getInstance().removeCrcpManagerListener(mCrcpConnectListener);
    }


    public interface MulAuditListener{
        void onAllowed();
        void onDenied();
    }

    public interface MulConnectListener {

        void onAllDisConnect();

        void onDevConnectStatus(int index, boolean status, String message, ConnectionInfo info);

        void onFail(MulStatus mulStatus, String message);

        void onOneOfThenSuccess();
    }
}
