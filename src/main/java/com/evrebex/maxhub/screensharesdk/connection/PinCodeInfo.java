/*
 * Holds a receiver IP and port set only through the constructor; the no-argument constructor
 * leaves them null and 0.
 */
package com.evrebex.maxhub.screensharesdk.connection;

public class PinCodeInfo {

    private String mIp;
    private int mPort;

    public PinCodeInfo(String ip, int port) {
        this.mIp = ip;
        this.mPort = port;
    }

    public PinCodeInfo() {
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }
}
