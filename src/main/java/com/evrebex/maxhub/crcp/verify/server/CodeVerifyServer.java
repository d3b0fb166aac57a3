/*
 * Native-backed server side of code verification that answers whether an operation is allowed with
 * a given code, and lets callers tune the code length, timeout, valid time and list of risky
 * operations.
 */
package com.evrebex.maxhub.crcp.verify.server;

import com.evrebex.maxhub.crcp.Service;

public class CodeVerifyServer extends Service {

    public native void setListener(IVerifyServerListener serverListener);

    protected native long createNativeInstance(Object... args);

    public native boolean isOperationAllowed(String operation, String code);

    public native void changeLength(int length);

    public native void changeTimeout(int timeout);

    public native void changeValidTime(int validTime);

    public native void changeRiskyOperations(String[] operations);

    protected native void releaseNativeInstance();

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
