/*
 * Wraps an already existing native object whose address is passed in, through which a receiver
 * answers a mirror request with a result code, a video sink and a size.
 */
package com.evrebex.maxhub.crcp.video.receiver;

import com.evrebex.maxhub.common.NativeObject;

public class ResponseMirror extends NativeObject {

    public static final int kMaxErrorCode = -1100;

    public static final int kMinErrorCode = -1200;

    public ResponseMirror(long nativeAddr) {
        super(nativeAddr);
    }

    @Override
    protected native void releaseNativeInstance();

    private native void response(int code, IVideoSink videoSink, int width, int height);

    public void notify(int code, IVideoSink videoSink, int width, int height) {

        // Only 0 or codes in -1200..-1100 pass: -1150 is sent, while -1000 and -1201 throw.
        if (code != 0 && (code < kMinErrorCode || code > kMaxErrorCode)) {
            throw new IllegalArgumentException("error code must be ErrorCode.SUCCESS or between " + kMinErrorCode + " and " + kMaxErrorCode);
        }
        response(code, videoSink, width, height);
    }

    @Override
    protected long createNativeInstance(Object... args) {
        return (Long) args[0];
    }
}
