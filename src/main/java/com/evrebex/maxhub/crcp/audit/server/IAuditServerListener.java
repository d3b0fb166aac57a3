package com.evrebex.maxhub.crcp.audit.server;

/**
 * Listener of SessionAuditServer. The app is never the audit server, so it declares no callbacks.
 */
public interface IAuditServerListener {
}
