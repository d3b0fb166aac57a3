/*
 * Native-backed client side of code verification: per client it applies for an operation, reads
 * the code length, submits a code or abandons, and reports to a listener.
 */
package com.evrebex.maxhub.crcp.verify.client;

import com.evrebex.maxhub.crcp.Service;

public class CodeVerifyClient extends Service {

    public native boolean apply(String client, String operation);

    public native int getLength(String client);

    public native void check(String client, String code);

    public native void abandon(String client);

    public native void setListener(IVerifyClientListener clientListener);

    protected native void releaseNativeInstance();

    protected native long createNativeInstance(Object... args);

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
