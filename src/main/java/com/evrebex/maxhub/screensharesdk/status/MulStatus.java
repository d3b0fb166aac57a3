package com.evrebex.maxhub.screensharesdk.status;

/**
 * Reasons MulScreenConnectManager gives to MulConnectListener.onFail.
 */
public enum MulStatus {
    /**
     * No connection info was given.
     */
    FAIL_INFO_EMPTY,
    /**
     * None of the boards could be connected.
     */
    ALL_CONNECT_FAIL,
    /**
     * An unexpected exception ended the attempt.
     */
    UNKNOWN
}
