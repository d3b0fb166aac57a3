package com.evrebex.maxhub.crcp.audit.client;

/**
 * Answers to SessionAuditClient requests. Each callback names the session it came from.
 */
public interface IAuditClientListener {

    void onRequestAllowed(String sessionId);

    void onRequestDenied(String sessionId);

    void onLocked(String sessionId, boolean isOk);

    void onUnlocked(String sessionId, boolean isOk);
}
