/*
 * Wraps a native handle that a camera source receives through setSender; sendData reports success
 * as a boolean.
 */
package com.evrebex.maxhub.crcp.byod.server;

import com.evrebex.maxhub.common.NativeObject;

import java.io.Serializable;

public class DataSender extends NativeObject implements Serializable {
    public DataSender(long nativeInstance) {
        super(nativeInstance);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // Unboxes the first argument as the handle; non-Long values throw ClassCastException.
        return (long) args[0];
    }

    @Override
    protected native void releaseNativeInstance();

    public native boolean sendData(byte[] data, int offset);
}
