package com.evrebex.maxhub.crcp.verify.client;

/**
 * Listener of CodeVerifyClient. The app never verifies a code this way, so it declares no
 * callbacks.
 */
public interface IVerifyClientListener {
}
