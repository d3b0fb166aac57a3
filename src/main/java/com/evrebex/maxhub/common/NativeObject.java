/*
 * Base for Java objects that own a native handle. The constructor gets the handle from the
 * subclass, release() frees it once, and finalization releases it if nothing else did.
 */
package com.evrebex.maxhub.common;

import android.util.Log;

public abstract class NativeObject {

    private static final String TAG = "NativeObject";

    private long instance = 0;

    private long member = 0;

    protected NativeObject(Object... extras) {
        instance = createNativeInstance(extras);
    }

    protected abstract long createNativeInstance(Object... extras);

    /**
     * Zeroing the handle makes repeated calls do nothing.
     */
    public final void release() {
        if (instance != 0) {
            releaseNativeInstance();
            instance = 0;
        }
    }

    protected abstract void releaseNativeInstance();

    @Override
    protected void finalize() throws Throwable {
        Log.i(TAG, "finalize: delete a native object");
        super.finalize();
        release();
    }

}
