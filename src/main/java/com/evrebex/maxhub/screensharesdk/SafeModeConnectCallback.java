package com.evrebex.maxhub.screensharesdk;

/**
 * A connect callback for boards in safe mode: the board asks for a code shown on its screen
 * before it accepts the session. ConnectManager connects with safe mode on when its callback is
 * one of these.
 */
public interface SafeModeConnectCallback extends ServerConnectCallback {

    /**
     * The board asks for its safe-mode code. Ask the person for it and pass it to the checker;
     * the connect waits for it up to the safe-mode timeout.
     *
     * @param checker takes the code the person entered
     */
    void requestSafeModeCode(CodeChecker checker);

    /**
     * Hands a safe-mode code to the board's check.
     */
    interface CodeChecker {
        /**
         * @param safeModeCode the code the person entered
         * @return true when the board accepted the code
         */
        boolean check(int safeModeCode);
    }
}
