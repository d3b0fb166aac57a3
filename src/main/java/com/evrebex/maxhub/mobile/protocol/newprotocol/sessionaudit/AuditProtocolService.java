/*
 * Adapts the session-audit client held by the CrcpManager singleton to one SessionAudit.Listener
 * for the current session. The constructor registers an inner callback with that client. The
 * callback forwards allowed, denied, locked and unlocked events to whichever listener setListener
 * last stored, and drops the session ID. Each of the four request methods first reads the current
 * session ID and returns false, without calling the client, when that ID is null or empty.
 * Otherwise it returns the client's own result for that ID.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.sessionaudit;

import android.text.TextUtils;

import com.evrebex.maxhub.crcp.audit.client.IAuditClientListener;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

public class AuditProtocolService {
    private static final String TAG = "NewSessionAuditService";
    private SessionAudit.Listener mListener;

    /**
     * Forwarding checks mListener at call time, so events that arrive before setListener, or after
     * it is given null, are only logged.
     */
    private IAuditClientListener mSessionAuditLibListener = new IAuditClientListener() {
        @Override
        public void onRequestAllowed(String sessionID) {
            RLog.d(TAG, "onRequestAllowed");
            if (mListener != null) {
                mListener.onRequestAllowed();
            }
        }

        @Override
        public void onRequestDenied(String sessionID) {
            RLog.d(TAG, "onRequestDenied");
            if (mListener != null) {
                mListener.onRequestDenied();
            }
        }

        @Override
        public void onLocked(String sessionID, boolean isOk) {
            RLog.d(TAG, "onLocked success?" + isOk);
            if (mListener != null) {
                mListener.onLocked(isOk);
            }
        }

        @Override
        public void onUnlocked(String sessionID, boolean isOk) {
            RLog.d(TAG, "onUnlocked success?" + isOk);
            if (mListener != null) {
                mListener.onUnlocked(isOk);
            }
        }
    };

    /**
     * Registration happens in the constructor, so callbacks can reach this object before
     * setListener runs, and those events are dropped.
     */
    public AuditProtocolService() {
        CrcpManager
                .getInstance()
                .getSessionAuditClient()
                .setListener(mSessionAuditLibListener);
    }

    public void setListener(SessionAudit.Listener listener) {
        RLog.d(TAG, "init NewSessionAuditService");
        mListener = listener;
    }

    /**
     * The empty-ID guard also returns false, so from the result alone a caller cannot tell "no
     * session" from "audit not supported".
     */
    public boolean supportSessionAudit() {
        String sessionId = CrcpManager.getInstance().getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            RLog.e(TAG, "sessionID is empty");
            return false;
        }
        boolean support = CrcpManager
                .getInstance()
                .getSessionAuditClient()
                .supportSessionAudit(sessionId);
        RLog.d(TAG, "Session Audit is support : " + support);
        return support;
    }

    /**
     * With a session, the result is whatever the client's applyForShare returns; allow or deny
     * outcomes reach mListener through the callback above.
     */
    public boolean applyForShare() {
        String sessionId = CrcpManager.getInstance().getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            RLog.e(TAG, "sessionID is empty");
            return false;
        }
        return CrcpManager
                .getInstance()
                .getSessionAuditClient()
                .applyForShare(sessionId);
    }

    /**
     * This has the same guard as the methods above; the lock result is logged here, while unlock
     * below returns the client's result without logging it.
     */
    public boolean lock() {
        String sessionId = CrcpManager.getInstance().getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            RLog.e(TAG, "sessionID is empty");
            return false;
        }
        boolean lock = CrcpManager
                .getInstance()
                .getSessionAuditClient()
                .lock(sessionId);
        RLog.d(TAG, "Session Audit lock result : " + lock);
        return lock;
    }

    public boolean unlock() {
        String sessionId = CrcpManager.getInstance().getSessionId();
        if (TextUtils.isEmpty(sessionId)) {
            RLog.e(TAG, "sessionID is empty");
            return false;
        }
        return CrcpManager
                .getInstance()
                .getSessionAuditClient()
                .unlock(sessionId);
    }
}
