package com.evrebex.maxhub.aircode;

/**
 * The address a PIN code stands for, as AirCodeManager.parsePinCode returns it.
 */
public class AirParseResult {

    private String mIp;

    private int mPort;

    public AirParseResult(String ip, int port) {
        this.mIp = ip;
        this.mPort = port;
    }

    public String getIp() {
        return mIp;
    }

    public int getPort() {
        return mPort;
    }
}
