/*
 * Native object that looks up touch encoders by name and wraps each handle in a TouchEncoder.
 */
package com.evrebex.maxhub.crcp.input.client;

import com.evrebex.maxhub.common.NativeObject;

public class EncoderManager extends NativeObject{

    @Override
    protected long createNativeInstance(Object... args) {
        return createNativeInstance();
    }

    private native long createNativeInstance();

    public TouchEncoder getEncoder(String encoderName) {
        // Each call wraps the handle in a new TouchEncoder, even for a name asked for before.
        return new TouchEncoder(getNativeEncoder(encoderName));
    }

    private native long getNativeEncoder(String encoderName);

    @Override
    protected native void releaseNativeInstance();
}
