/*
 * Wraps a native mirror audio client built from an IAudioSourceFactory; start takes MODE_OCCUPY or
 * MODE_JOIN, stop ends it, and start, stop and error events reach the IListener set with
 * setListener.
 */
package com.evrebex.maxhub.crcp.audio.client;

import com.evrebex.maxhub.crcp.Service;

public class MirrorAudioClient extends Service {

    public static final int MODE_OCCUPY = 0;

    public static final int MODE_JOIN = 1;

    public MirrorAudioClient(IAudioSourceFactory factory) {
        super(factory);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // Casts the first argument to IAudioSourceFactory; any other type throws
        // ClassCastException before the native side is reached.
        return createNativeInstance((IAudioSourceFactory) args[0]);
    }

    private native long createNativeInstance(IAudioSourceFactory factory);

    public static native String getServiceId();

    public native void start(int mode);

    public native void setListener(IListener listener);

    public native void stop();

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        // Every instance reports the same static service id.
        return getServiceId();
    }

    public interface IListener {

        void onStarted();

        void onStopped();

        void onError(int code);
    }

}
