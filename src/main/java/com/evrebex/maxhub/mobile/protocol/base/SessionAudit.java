package com.evrebex.maxhub.mobile.protocol.base;

public class SessionAudit {
    /**
     * Callback interface; SessionAudit itself declares no fields or methods, only this nested
     * type.
     */
    public interface Listener {
        void onRequestAllowed();

        void onRequestDenied();

        void onLocked(boolean isOk);

        void onUnlocked(boolean isOk);
    }
}
