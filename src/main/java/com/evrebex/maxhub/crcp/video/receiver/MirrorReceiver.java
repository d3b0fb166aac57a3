/*
 * Native-backed receiving end of screen mirroring that plays, reshapes, requests key frames from
 * or tears down a stream per client id, with events going to a listener.
 */
package com.evrebex.maxhub.crcp.video.receiver;

import com.evrebex.maxhub.crcp.Service;

public class MirrorReceiver extends Service {

    public static final int OCCUPY = 0;
    public static final int JOIN = 1;

    public MirrorReceiver(String[] usedIds) {
        // The ids are wrapped as the single element of the argument array, which
        // createNativeInstance below casts back to String[].
        super(new Object[]{usedIds});
    }

    public native void setListener(VideoReceiverListener videoReceiverListener);

    public native void playFrom(String clientId, int renderVideoType);

    public native void notifyAspectFrom(String clientId, int aspectWidth, int aspectHeight);

    public native void requestKeyFrameFrom(String clientId);

    public native void teardownFrom(String clientId);

    private native long createNativeInstance(String[] usedIds);

    protected native void releaseNativeInstance();

    protected long createNativeInstance(Object... args) {
        return createNativeInstance((String[]) args[0]);
    }

    @Deprecated
    public static String getServiceName() {
        return getServiceId();
    }

    public static native String getServiceId();

    public String getId() {
        return getServiceId();
    }
}
