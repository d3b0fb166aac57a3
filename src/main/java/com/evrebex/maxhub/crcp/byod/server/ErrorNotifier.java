/*
 * Wraps a native handle handed to a camera source through setErrorNotifier; occurError signals a
 * failure to the native side with no code or detail.
 */
package com.evrebex.maxhub.crcp.byod.server;

import com.evrebex.maxhub.common.NativeObject;

public class ErrorNotifier extends NativeObject {

    public ErrorNotifier(long nativeInstance) {
        super(nativeInstance);
    }

    public native void occurError();

    @Override
    protected long createNativeInstance(Object... args) {
        return (long) args[0];
    }

    @Override
    protected native void releaseNativeInstance();
}
