/*
 * Native remote touch client started and stopped per id; it creates one EncoderManager while
 * building its native instance and hands out TouchEncoders from it for sending input.
 */
package com.evrebex.maxhub.crcp.input.client;

import com.evrebex.maxhub.crcp.Service;

public class RemoteTouchClient extends Service {

    /**
     * Has no initializer: if createNativeInstance runs inside the superclass constructor, an
     * initializer would set the manager back to null once that constructor returns.
     */
    private EncoderManager mEncoderManager;

    public RemoteTouchClient() {
        super();
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // The manager is made before the native client so it can be passed in and also kept for
        // getEncoder.
        mEncoderManager = new EncoderManager();
        return createNativeInstance(mEncoderManager);
    }

    private native long createNativeInstance(EncoderManager encoderManager);

    public static native String getServiceId();

    public native void setListener(ITouchClientListener listener);

    public native boolean hasStarted(String id);

    public native void stop(String id);

    public native void start(String id);

    public native boolean isOldVersionRemote(String id);

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        return getServiceId();
    }

    public TouchEncoder getEncoder(String encoderName) {
        // Throws NullPointerException if createNativeInstance has not run yet.
        return mEncoderManager.getEncoder(encoderName);
    }
}
