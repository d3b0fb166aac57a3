/*
 * Wraps a native handle for answering a start request; setResponse sends the result, with
 * RESULT_ALLOW (0) the only named value.
 */
package com.evrebex.maxhub.crcp.audio.server;

import com.evrebex.maxhub.common.NativeObject;

public class Response extends NativeObject {

    static public final int RESULT_ALLOW = 0;

    public Response(long nativeInstance) {
        super(nativeInstance);
    }

    public native void setResponse(int result);

    @Override
    protected long createNativeInstance(Object... args) {
        // The first argument must be a Long handle, or the cast throws.
        return (long)args[0];
    }

    @Override
    protected native void releaseNativeInstance();
}
