/*
 * Native-backed sending end of screen mirroring: it plays to one or several clients, shows or
 * hides the window, toggles aspect ratio, enables multicast and tears down, reporting to a
 * listener. Its native object is built from either a plain IVideoSourceFactory or a
 * VideoSourceHubFactoryStub, chosen by the type passed to the constructor.
 */
package com.evrebex.maxhub.crcp.video.sender;

import com.evrebex.maxhub.crcp.Service;

public class MirrorSender extends Service {

    private static final String TAG = "MirrorSender";

    public static final int OCCUPY = 0;
    public static final int JOIN = 1;

    public MirrorSender(IVideoSourceFactory factory) {
        super(factory);
    }

    public MirrorSender(VideoSourceHubFactoryStub videoSourceHubFactory) {
        super(videoSourceHubFactory);
    }

    public native void setListener(VideoSenderListener videoSenderListener);

    /**
     * Single-client form; the array overload below plays to several clients at once with the same
     * render model.
     */
    public native void play(String client, int renderModel);

    public native void play(String[] clients, int renderModel);

    public native void keepAspectRatio(boolean enable);

    public native void showWindow();

    public native void hideWindow();

    public native void enableMultiCast();

    public native void teardown();

    protected native void releaseNativeInstance();

    private native long createNativeInstance(IVideoSourceFactory factory);

    private native long createNativeInstance(VideoSourceHubFactoryStub factory);

    @Override
    protected long createNativeInstance(Object... args) {
        long nativeAddr = 0;

        // The runtime type of the first argument picks the native constructor. A null, or any
        // other type, throws, so the argument must be one of the two factory types.
        if (args[0] instanceof IVideoSourceFactory) {
            nativeAddr = createNativeInstance((IVideoSourceFactory) args[0]);
        } else if (args[0] instanceof VideoSourceHubFactoryStub) {
            nativeAddr = createNativeInstance((VideoSourceHubFactoryStub) args[0]);
        } else {
            throw new IllegalArgumentException("factory must be instanceof IVideoSourceFactory of VIdeoSourceHubFactoryStub");
        }
        return nativeAddr;
    }

    public static native String getServiceId();

    @Deprecated
    public static String getServiceName() {
        return getServiceId();
    }

    public String getId() {
        return getServiceId();
    }
}
