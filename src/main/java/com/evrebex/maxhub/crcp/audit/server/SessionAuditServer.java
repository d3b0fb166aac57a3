/*
 * Native session audit server: isAllowed returns a boolean per session id, while onShareStarted
 * and onShareStopped pass share state changes for a session id to the native side.
 */
package com.evrebex.maxhub.crcp.audit.server;

import com.evrebex.maxhub.crcp.Service;

public class SessionAuditServer extends Service {

    public native boolean isAllowed(String sessionId);

    public native void onShareStarted(String sessionId);

    public native void onShareStopped(String sessionId);

    @Override
    protected native long createNativeInstance(Object... args);

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        return getServiceId();
    }

    public static native String getServiceId();

    public native void setListener(IAuditServerListener listener);
}
