package com.evrebex.maxhub.screensharesdk.connection;

import com.evrebex.maxhub.screensharesdk.common.exception.ErrorInfo;

/**
 * A connect to the board failed; carries the reason as an ErrorInfo.
 */
public class SessionException extends Exception {

    private final ErrorInfo mErrorInfo;

    /**
     * @param errorInfo the reason; null when the connect timed out without one
     */
    public SessionException(ErrorInfo errorInfo) {
        super(errorInfo == null ? "connect to server failed" : errorInfo.toString());
        mErrorInfo = errorInfo;
    }

    public ErrorInfo getErrorInfo() {
        return mErrorInfo;
    }
}
