package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder;

import android.view.Surface;

/**
 * A hardware video decoder drawing into a Surface. Call initWithSurface, then start; frames given
 * to addVideoFrame after the start callback has run are decoded and shown. stop ends decoding and
 * release frees the decoder.
 */
public abstract class AbsVideoHwDecoder {

    protected Surface mSurface;
    protected int mWidth;
    protected int mHeight;
    /**
     * Volatile because decoder events arrive on the decoder's own thread.
     */
    protected volatile DecoderEventListener mEventListener;

    public void initWithSurface(Surface surface, int width, int height) {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    /**
     * Starts the decoder; onStarted runs once it is ready to take frames, and does not run if the
     * decoder could not start (the listener hears onDecoderError instead).
     */
    public abstract void start(Runnable onStarted);

    public abstract void stop();

    public abstract void release();

    public abstract void addVideoFrame(VideoFrame frame);

    public void setEventListener(DecoderEventListener listener) {
        mEventListener = listener;
    }

    protected void notifyError(Exception e) {
        DecoderEventListener listener = mEventListener;
        if (listener != null) {
            listener.onDecoderError(e);
        }
    }

    protected void notifyVideoSizeChanged(int width, int height) {
        DecoderEventListener listener = mEventListener;
        if (listener != null) {
            listener.onVideoSizeChanged(width, height);
        }
    }

    /**
     * Events of the decoder, called on the decoder's thread.
     */
    public interface DecoderEventListener {

        /**
         * The decoder failed to start or failed while decoding.
         */
        void onDecoderError(Exception e);

        /**
         * The decoded picture has a new size, in pixels.
         */
        void onVideoSizeChanged(int width, int height);
    }
}
