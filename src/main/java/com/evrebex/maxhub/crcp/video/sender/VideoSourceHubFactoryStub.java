/*
 * Native wrapper around an IVideoSourceFactory that hands it to native code as a plain Object;
 * MirrorSender accepts this stub in place of the factory.
 */
package com.evrebex.maxhub.crcp.video.sender;

import com.evrebex.maxhub.common.NativeObject;

public class VideoSourceHubFactoryStub extends NativeObject {

    public VideoSourceHubFactoryStub(IVideoSourceFactory factory) {
        super(factory);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        return createNativeInstance(args[0]);
    }

    private native long createNativeInstance(Object factory);

    @Override
    protected native void releaseNativeInstance();
}
