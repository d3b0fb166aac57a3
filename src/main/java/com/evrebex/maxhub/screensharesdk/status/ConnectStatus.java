package com.evrebex.maxhub.screensharesdk.status;

/**
 * State of ConnectManager's session with a board.
 */
public enum ConnectStatus {
    IDLE,
    CONNECTING,
    CONNECTED
}
