package com.evrebex.maxhub.mobile.protocol.newprotocol.remotecontrol.decoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.HandlerThread;

import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;

/**
 * H.264 decoder on MediaCodec in asynchronous mode, rendering every decoded picture into the
 * Surface given to initWithSurface. Frames wait in a queue until the codec offers an input buffer;
 * codec callbacks run on a thread of their own.
 */
public class AsyncVideoHwDecoder extends AbsVideoHwDecoder {

    private static final String TAG = "AsyncVideoHwDecoder";
    private static final String MIME_TYPE = MediaFormat.MIMETYPE_VIDEO_AVC;
    /**
     * Frames kept while the codec has no free input buffer. Past this the oldest is dropped, so a
     * stalled codec cannot hold an unbounded backlog.
     */
    private static final int MAX_PENDING_FRAMES = 60;

    private final Object mLock = new Object();
    /**
     * Input buffer indexes the codec has offered and no frame has filled yet.
     */
    private final ArrayDeque<Integer> mFreeInputBuffers = new ArrayDeque<>();
    private final ArrayDeque<PendingFrame> mPendingFrames = new ArrayDeque<>();

    private MediaCodec mCodec;
    private HandlerThread mCallbackThread;
    /**
     * True from a successful start until stop; frames and codec callbacks are ignored otherwise.
     */
    private boolean mRunning;

    @Override
    public void start(Runnable onStarted) {
        synchronized (mLock) {
            if (mRunning) {
                RLog.w(TAG, "start: already started");
                return;
            }
        }
        if (mSurface == null || mWidth <= 0 || mHeight <= 0) {
            RLog.e(TAG, "start: initWithSurface was not called with a surface and a size");
            notifyError(new IllegalStateException("no surface or size to decode into"));
            return;
        }
        RLog.i(TAG, "start decoder " + mWidth + "x" + mHeight);
        // A codec left from an earlier start and stop is freed before a new one is made.
        releaseCodec();
        if (mCallbackThread == null) {
            mCallbackThread = new HandlerThread("VideoHwDecoder");
            mCallbackThread.start();
        }
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType(MIME_TYPE);
            codec.setCallback(new CodecCallback(), new Handler(mCallbackThread.getLooper()));
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
            codec.configure(format, mSurface, null, 0);
            // Held across start: the codec's first callbacks wait until it is known as mCodec.
            synchronized (mLock) {
                codec.start();
                mCodec = codec;
                mRunning = true;
            }
        } catch (Exception e) {
            RLog.e(TAG, "start decoder failed: " + e);
            if (codec != null) {
                codec.release();
            }
            notifyError(e);
            return;
        }
        if (onStarted != null) {
            onStarted.run();
        }
    }

    @Override
    public void addVideoFrame(VideoFrame frame) {
        if (frame == null || frame.getData() == null || frame.getLength() <= 0) {
            return;
        }
        // The frame's buffer belongs to the caller, so its bytes are copied before it returns.
        ByteBuffer source = frame.getData().duplicate();
        int length = Math.min(frame.getLength(), source.remaining());
        byte[] bytes = new byte[length];
        source.get(bytes);
        PendingFrame pending = new PendingFrame(bytes, frame.getTimeStamp());

        synchronized (mLock) {
            if (!mRunning) {
                return;
            }
            Integer index = mFreeInputBuffers.poll();
            if (index != null) {
                queueInput(index, pending);
                return;
            }
            if (mPendingFrames.size() >= MAX_PENDING_FRAMES) {
                RLog.w(TAG, "addVideoFrame: decoder is behind, dropping the oldest frame");
                mPendingFrames.poll();
            }
            mPendingFrames.add(pending);
        }
    }

    @Override
    public void stop() {
        MediaCodec codec;
        synchronized (mLock) {
            if (!mRunning) {
                return;
            }
            mRunning = false;
            mPendingFrames.clear();
            mFreeInputBuffers.clear();
            codec = mCodec;
        }
        if (codec != null) {
            RLog.i(TAG, "stop decoder");
            try {
                codec.stop();
            } catch (Exception e) {
                RLog.e(TAG, "stop decoder failed: " + e);
            }
        }
    }

    @Override
    public void release() {
        stop();
        releaseCodec();
        if (mCallbackThread != null) {
            mCallbackThread.quitSafely();
            mCallbackThread = null;
        }
    }

    private void releaseCodec() {
        MediaCodec codec;
        synchronized (mLock) {
            codec = mCodec;
            mCodec = null;
        }
        if (codec != null) {
            RLog.i(TAG, "release decoder");
            codec.release();
        }
    }

    /**
     * Copies the frame into input buffer index and hands it to the codec. Called with mLock held.
     */
    private void queueInput(int index, PendingFrame frame) {
        try {
            ByteBuffer input = mCodec.getInputBuffer(index);
            if (input == null) {
                return;
            }
            input.clear();
            int length = Math.min(frame.mData.length, input.remaining());
            if (length < frame.mData.length) {
                RLog.w(TAG, "frame of " + frame.mData.length + " bytes cut to the input buffer's " + length);
            }
            input.put(frame.mData, 0, length);
            mCodec.queueInputBuffer(index, 0, length, frame.mTimeStamp, 0);
        } catch (IllegalStateException e) {
            RLog.e(TAG, "queue input failed: " + e);
        }
    }

    private class CodecCallback extends MediaCodec.Callback {

        @Override
        public void onInputBufferAvailable(MediaCodec codec, int index) {
            synchronized (mLock) {
                if (!mRunning || codec != mCodec) {
                    return;
                }
                PendingFrame frame = mPendingFrames.poll();
                if (frame != null) {
                    queueInput(index, frame);
                } else {
                    mFreeInputBuffers.add(index);
                }
            }
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
            synchronized (mLock) {
                if (!mRunning || codec != mCodec) {
                    return;
                }
                try {
                    // Shown at once: the stream is live, so pictures are not held to their
                    // timestamps.
                    codec.releaseOutputBuffer(index, info.size > 0);
                } catch (IllegalStateException e) {
                    RLog.e(TAG, "release output failed: " + e);
                }
            }
        }

        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            RLog.e(TAG, "decoder error: " + e);
            notifyError(e);
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            // The crop rectangle, when given, is the visible part of the decoded picture.
            if (format.containsKey("crop-left") && format.containsKey("crop-right")
                    && format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                width = format.getInteger("crop-right") - format.getInteger("crop-left") + 1;
                height = format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1;
            }
            RLog.i(TAG, "decoder output format: " + width + "x" + height);
            notifyVideoSizeChanged(width, height);
        }
    }

    private static class PendingFrame {
        private final byte[] mData;
        private final long mTimeStamp;

        PendingFrame(byte[] data, long timeStamp) {
            mData = data;
            mTimeStamp = timeStamp;
        }
    }
}
