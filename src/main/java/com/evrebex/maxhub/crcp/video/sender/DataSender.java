/*
 * Wraps an existing native object given by its address, and sends byte data of a given size with a
 * timestamp, returning the native boolean result.
 */
package com.evrebex.maxhub.crcp.video.sender;

import com.evrebex.maxhub.common.NativeObject;

public class DataSender extends NativeObject {

    public DataSender(long nativeAddr) {
        super(nativeAddr);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        return (Long) args[0];
    }

    public native boolean sendData(byte[] data, int size, long timestamp);

    @Override
    protected native void releaseNativeInstance();
}
