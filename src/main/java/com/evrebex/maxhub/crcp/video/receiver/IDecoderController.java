/*
 * Base for video decoders that maps the IVideoSink calls onto abstract hooks and drops incoming
 * frames while a buffer-full flag is set.
 */
package com.evrebex.maxhub.crcp.video.receiver;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class IDecoderController implements IVideoSink
{
    /**
     * Atomic, so a flag set from one thread is seen by feedData running on another.
     */
    private AtomicBoolean mIsBufferFull;

    public IDecoderController() {
        this.mIsBufferFull = new AtomicBoolean(false);
    }

    public boolean feedData(final ByteBuffer byteBuffer, final long t) {
        // A full buffer returns false without passing the frame on; the caller gets true only when
        // receiveData was called.
        if (this.mIsBufferFull.get()) {
            return false;
        }
        this.receiveData(byteBuffer, t);
        return true;
    }

    public abstract void receiveData(final ByteBuffer data, final long pts);

    public abstract void keepAspectRatio(final boolean enabled);

    public abstract void onNotifyTcpInfo(final int level);

    public abstract void teardown();

    public void setKeepAspectRatioEnabled(final boolean enabled) {
        this.keepAspectRatio(enabled);
    }

    @Override
    public void setNetworkQuality(int level) {
        this.onNotifyTcpInfo(level);
    }

    @Override
    public void close() {
        this.teardown();
    }

    public void setBufferIsFull(final boolean full) {
        this.mIsBufferFull.set(full);
    }
}
