/*
 * Wraps an AuditProtocolService to request sharing and to lock or unlock the screen, keeping a
 * local on/off flag whose changes send those lock requests.
 */
package com.evrebex.maxhub.screensharesdk;

import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.sessionaudit.AuditProtocolService;
import com.evrebex.maxhub.screensharesdk.callback.IManager;

public class SessionAuditManager implements IManager {

    /**
     * Reflects the last setSessionAuditStatus call, not whether the lock request succeeded.
     */
    private boolean sessionAuditSwitch = false;

    private AuditProtocolService mService = new AuditProtocolService();

    public boolean isSessionAuditOn() {
        return sessionAuditSwitch;
    }

    public void setSessionAuditStatus(boolean on) {
        // The flag is updated first, then lock is sent for on and unlock for off; the request's
        // result is discarded.
        sessionAuditSwitch = on;
        if (on) {
            lock();
        } else {
            unlock();
        }
    }

    public void setListener(SessionAudit.Listener listener) {
        mService.setListener(listener);
    }

    public boolean supportSessionAudit() {
        // False whenever not connected, without asking the service.
        boolean isConnect = ScreenShare.getInstance().isConnected();
        return isConnect && mService.supportSessionAudit();
    }

    /**
     * 申请演示
     */
    public boolean applyForShare() {
        return mService.applyForShare();
    }

    /**
     * 锁屏
     */
    public boolean lock() {
        return mService.lock();
    }

    /**
     * 解锁
     */
    public boolean unlock() {
        return mService.unlock();
    }

    @Override
    public void destroy() {
        // Only clears the listener; the flag and service stay as they are.
        setListener(null);
    }
}
