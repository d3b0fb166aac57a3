package com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol;

import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;

/**
 * 默认帧控制策略
 * The VirtualDisplay draws straight into the encoder's surface. Each frame slot lets the encoder
 * take one more frame (onDataUpdate); a MediaCodec encoder reads its input surface by itself, so
 * for MEDIA_CODEC the slots only pace the loop and nothing is signalled.
 */
public class DefaultFpsControlStrategy implements IFpsControlStrategy {

    private static final String TAG = "DefaultFpsControl";

    private static final long NANOS_PER_SECOND = 1000000000L;

    private final Object mLock = new Object();

    private volatile int mFrameRate = 30;
    private volatile boolean mIsReleased = false;
    private volatile EncoderType mEncoderType;
    private FpsControlListener mListener;
    private long mNextFrameTimeNs = 0L;

    public void setEncodeType(EncoderType encoderType) {
        mEncoderType = encoderType;
    }

    @Override
    public void initVirtualDisplay(Surface encoderSurface, Resolution resolution, FpsControlListener listener) {
        RLog.d(TAG, "initVirtualDisplay " + resolution.getWidth() + "x" + resolution.getHeight()
                + ", encoder type: " + mEncoderType);
        mListener = listener;
        mNextFrameTimeNs = 0L;
        listener.onCreateVirtualDisplay(encoderSurface);
    }

    @Override
    public void setFrameRate(int fps) {
        mFrameRate = fps;
    }

    @Override
    public void recordVirtualDisplay() {
        if (!awaitNextFrame()) {
            return;
        }
        FpsControlListener listener = mListener;
        if (listener != null && mEncoderType != EncoderType.MEDIA_CODEC) {
            listener.onDataUpdate();
        }
    }

    @Override
    public void release() {
        RLog.d(TAG, "release");
        synchronized (mLock) {
            mIsReleased = true;
            mLock.notifyAll();
        }
    }

    /**
     * Sleeps until the next slot of the current frame rate. A loop that fell behind by more than
     * one slot starts counting again from now rather than catching up with a burst.
     *
     * @return false once released
     */
    protected boolean awaitNextFrame() {
        int fps = mFrameRate;
        long interval = NANOS_PER_SECOND / (fps > 0 ? fps : 1);
        synchronized (mLock) {
            long now = System.nanoTime();
            if (mNextFrameTimeNs == 0L || now - mNextFrameTimeNs > interval) {
                mNextFrameTimeNs = now;
            }
            long waitNs = mNextFrameTimeNs - now;
            while (!mIsReleased && waitNs > 0) {
                try {
                    mLock.wait(waitNs / 1000000L, (int) (waitNs % 1000000L));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
                waitNs = mNextFrameTimeNs - System.nanoTime();
            }
            mNextFrameTimeNs += interval;
            return !mIsReleased;
        }
    }

    protected boolean isReleased() {
        return mIsReleased;
    }
}
