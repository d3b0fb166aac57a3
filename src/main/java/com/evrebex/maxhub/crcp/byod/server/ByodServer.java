/*
 * Native server for local cameras: it is built from an ICameraSourceFactory, reports events to an
 * IByodServerListener, and can stop one camera for an id or all cameras for that id.
 */
package com.evrebex.maxhub.crcp.byod.server;

import com.evrebex.maxhub.crcp.Service;

public class ByodServer extends Service {

    public ByodServer(ICameraSourceFactory factory) {
        super(factory);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // Throws ArrayIndexOutOfBoundsException if no arguments arrive.
        Object arg = args[0];
        // A null argument fails this check too, so it also ends in IllegalArgumentException.
        if (arg instanceof ICameraSourceFactory) {
            return createNativeInstance((ICameraSourceFactory)arg);
        } else {
            throw new IllegalArgumentException("factory must be instanceof ICameraSourceFactory");
        }
    }

    private native long createNativeInstance(ICameraSourceFactory factory);

    public static native String getServiceId();

    public native void setListener(IByodServerListener listener);

    public native void stop(String id, long cameraId);

    public native void stopAll(String id);

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        return getServiceId();
    }
}
