package com.evrebex.maxhub.screensharesdk;

import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;

/**
 * Told when an established connection ends. ScreenShare calls it at most once per
 * setConnectListener.
 */
public interface ConnectListener {

    /**
     * The session with the board closed.
     *
     * @param info the connection that ended
     */
    void onDisconnect(ConnectionInfo info);

    /**
     * The session with the board broke off with an error.
     *
     * @param msg  the error message
     * @param code the error code
     */
    void onError(String msg, int code);
}
