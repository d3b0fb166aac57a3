/*
 * Describes an audio producer: it reports its format as channel count, sample rate and frames per
 * packet, is started and stopped, and pushes its data through an Output set on it.
 */
package com.evrebex.maxhub.crcp.audio.client;

import com.evrebex.maxhub.common.NativeObject;

public interface IAudioSource {

    void start();

    int getChannelCount();

    int getSampleRate();

    int getFrameCountPerPacket();

    void setOutput(Output output);

    void stop();

    /**
     * Output wraps a native handle given to its package-private constructor.
     */
    class Output extends NativeObject {

        Output(long nativeInstance) {
            super(nativeInstance);
        }

        @Override
        protected long createNativeInstance(Object... args) {
            // The first argument is unboxed as the handle; anything but a Long throws
            // ClassCastException.
            return (long) args[0];
        }

        @Override
        protected native void releaseNativeInstance();

        public native void send(byte[] data, int len, long time);
    }
}
