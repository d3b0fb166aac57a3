/*
 * Wraps a native mirror audio server, optionally built with an IAudioSinkFactory; streams are
 * started, paused, resumed and stopped per id, and events go to the IServerListener.
 */
package com.evrebex.maxhub.crcp.audio.server;

import com.evrebex.maxhub.crcp.Service;

public class MirrorAudioServer extends Service {

    /**
     * Same values, 0 and 1, as the client's MODE_OCCUPY and MODE_JOIN.
     */
    public static final int OccpuyMode = 0;
    public static final int JoinMode = 1;

    public MirrorAudioServer(IAudioSinkFactory factory) {
        super(factory);
    }

    public MirrorAudioServer() {
        super();
    }

    @Override
    protected long createNativeInstance(Object... args) {
        // A factory is passed only when exactly one argument arrives; with zero or several
        // arguments the native side gets null.
        return createNativeInstance(args.length == 1 ? (IAudioSinkFactory) args[0] : null);
    }

    private native long createNativeInstance(IAudioSinkFactory factory);

    public static native String getServiceId();

    public native void start(String id, int mode);

    public native boolean resume(String id);

    public native boolean pause(String id);

    public native void setListener(IServerListener listener);

    public native void stop(String id);

    @Override
    protected native void releaseNativeInstance();

    @Override
    public String getId() {
        return getServiceId();
    }
}
