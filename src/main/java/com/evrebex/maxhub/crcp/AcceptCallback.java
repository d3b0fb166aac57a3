package com.evrebex.maxhub.crcp;

/**
 * Passed to Crcp.listen. The app only connects as a client, so it declares no callbacks.
 */
public interface AcceptCallback {
}
