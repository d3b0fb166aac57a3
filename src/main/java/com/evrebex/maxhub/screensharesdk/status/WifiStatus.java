package com.evrebex.maxhub.screensharesdk.status;

/**
 * Steps of switching the phone onto the board's Wi-Fi (or its AP) before a connect. The connector
 * reports them through IConnectWifiListener.onWifiChange, and ConnectManager hands them on to
 * ServerConnectCallback.onWifiChange unchanged.
 */
public enum WifiStatus {
    /**
     * The phone has been asked to join the board's network.
     */
    CONNECTING,
    /**
     * The phone is on the board's network.
     */
    CONNECTED,
    /**
     * Joining the board's network failed or was cancelled.
     */
    FAILED
}
