/*
 * Callbacks for Crcp.connect: either an error code, or a session id with its service names, plus a
 * safe-mode code check.
 */
package com.evrebex.maxhub.crcp;

import com.evrebex.maxhub.common.NativeObject;

public interface ConnectCallback {
    void onError(int errCode);

    void onConnected(String sid, String[] serviceNames);

    boolean isSafeModeNeeded();

    void requestSafeModeCode(SafeModeCodeChecker checker);

    class SafeModeCodeChecker extends NativeObject {
        /**
         * Adopts an existing native handle: the long is boxed into the varargs and unboxed by
         * createNativeInstance, which creates nothing new.
         */
        public SafeModeCodeChecker(long nativeInstance) {
            super(nativeInstance);
        }

        @Override
        protected long createNativeInstance(Object... extras) {
            return (long) extras[0];
        }

        public native boolean check(int code);

        @Override
        protected native void releaseNativeInstance();
    }
}
