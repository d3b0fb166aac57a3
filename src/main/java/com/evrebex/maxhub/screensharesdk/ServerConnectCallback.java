package com.evrebex.maxhub.screensharesdk;

import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.status.WifiStatus;

/**
 * Result of a connect request (ConnectManager.connect / connectByAirCode). On success both
 * onSuccess forms are called, on failure all four onError forms; implement the ones you need.
 * The three abstract methods are the plain forms, the others do nothing unless overridden.
 */
public interface ServerConnectCallback {

    /**
     * The phone is being switched to the board's Wi-Fi.
     *
     * @param info a description of the Wi-Fi step
     */
    void onSyncWifi(String info);

    /**
     * Connected.
     *
     * @param ssid the board's network name, or its device name when the connection had none
     */
    void onSuccess(String ssid);

    /**
     * The connect failed.
     *
     * @param msg  the error's description
     * @param code the error id
     */
    void onError(String msg, int code);

    /**
     * Connected; called after {@link #onSuccess(String)}.
     *
     * @param info the connection that was made
     */
    default void onSuccess(ConnectionInfo info) {
    }

    /**
     * The connect failed; called after {@link #onError(String, int)}.
     *
     * @param info the connection that was tried
     * @param msg  the error's description
     * @param code the error id
     */
    default void onError(ConnectionInfo info, String msg, int code) {
    }

    /**
     * The connect failed, with the full error.
     */
    default void onError(ErrorInfo errorInfo) {
    }

    /**
     * The connect failed, with the connection that was tried and the full error.
     */
    default void onError(ConnectionInfo info, ErrorInfo errorInfo) {
    }

    /**
     * A step of switching the phone onto the board's Wi-Fi before the connect.
     */
    default void onWifiChange(WifiStatus status) {
    }
}
