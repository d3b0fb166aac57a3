/*
 * Native session audit client: for a session id it can lock, unlock, apply for sharing and ask
 * whether auditing is supported, each returning a boolean; events go to the IAuditClientListener.
 */
package com.evrebex.maxhub.crcp.audit.client;

import com.evrebex.maxhub.crcp.Service;

public class SessionAuditClient extends Service {

    public native boolean lock(String sessionId);

    public native boolean unlock(String sessionId);

    public native boolean applyForShare(String sessionId);

    public native boolean supportSessionAudit(String sessionId);

    @Override
    protected native long createNativeInstance(Object... args);

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        return getServiceId();
    }

    public static native String getServiceId();

    public native void setListener(IAuditClientListener listener);
}
