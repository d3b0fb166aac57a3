/*
 * Encodes frames drawn onto a MediaCodec input Surface into H.264 ("video/avc") in asynchronous
 * mode and passes each output buffer to the listener. setEncoderParameter configures the codec, or
 * resets and reconfigures it, and installs the callback; from API 23 the callback runs on a
 * dedicated "encode" handler thread. getSurface and start are then called on the configured codec.
 * Output callbacks copy each buffer into the shared mOutData array, track presentation times and
 * key frames, and request a sync frame when none was seen for over 20 seconds. release stops and
 * frees the codec and quits the thread.
 */
package com.evrebex.maxhub.screensharesdk.mirror.video.encode;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.config.ScreenRequest;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;

import java.nio.ByteBuffer;

public class MediaCodecVideoEncoder implements IVideoEncoder {

    private static final String TAG = "MediaCodecVideoEncoder";

    private static final String MIME_TYPE = "video/avc";
    /**
     * Passed as KEY_I_FRAME_INTERVAL, which MediaCodec reads in seconds between key frames.
     */
    private static final int I_FRAME_INTERVAL = 10;

    private int mFps;
    private int mBitrate;
    /**
     * Seconds from System.nanoTime() of the last key frame or key-frame request. Zero means none
     * since start(), which turns off the 20-second check. It is volatile because start() and the
     * callback thread both write it.
     */
    private volatile long mLastRequestKeyFrameTime = 0L;
    /**
     * Last timestamp given to the listener. It is used only to log timestamps that do not
     * increase.
     */
    private long mLastPresentationTimeUs = 0;
    private MediaCodec mMediaCodec;
    private VideoEncodeListener mVideoEncodeListener;
    private Resolution mResolution;
    /**
     * One array is reused for every output buffer, so each callback overwrites the bytes the
     * listener got from the previous one.
     */
    private byte[] mOutData;

    private HandlerThread mEncodeThread;
    private Handler mEnCodeHandler;
    /**
     * Counts non-config output buffers in debug mode and serves as the key into
     * MirrorHelper.sEncodeTimeMap.
     */
    public static int sCount;

    @Override
    public void setVideoEncodeListener(VideoEncodeListener videoEncodeListener) {
        mVideoEncodeListener = videoEncodeListener;
    }

    @Override
    public void setEncoderParameter(Resolution resolution, int fps, int bitrate) {
        try {
            if (mMediaCodec != null) {
                // reset returns an existing codec to the uninitialized state, so configure can be
                // called again with the new parameters.
                mMediaCodec.reset();
            }
            mResolution = resolution;
            mFps = fps;
            mBitrate = bitrate;

            int width = mResolution.getWidth();
            int height = mResolution.getHeight();
            // Sized as one uncompressed YUV 4:2:0 frame. For example, 1280x720 gives 1280*720*1.5
            // = 1,382,400 bytes.
            mOutData = new byte[(int) (width * height * 1.5)];

            RLog.i(TAG, "prepareEncoder: " + width + ", " + height + ", "
                    + SystemUtil.getRealWidth() + ", " + SystemUtil.getRealHeight());
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // Surface input means frames arrive through createInputSurface, not input buffers, so
            // onInputBufferAvailable only logs.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, mFps);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

            if (mMediaCodec == null) {
                // The codec is created once and reused across later reconfigurations.
                mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
            }
            mMediaCodec.configure(mediaFormat, null, null,
                    MediaCodec.CONFIGURE_FLAG_ENCODE);
            // The setCallback overload that takes a Handler exists only from API 23. The thread
            // and handler are created once and kept across calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mEncodeThread == null) {
                    mEncodeThread = new HandlerThread("encode");
                    mEncodeThread.start();
                }
                if (mEnCodeHandler == null) {
                    mEnCodeHandler = new Handler(mEncodeThread.getLooper());
                }
                mMediaCodec.setCallback(mCodecCallback, mEnCodeHandler);
            } else {
                mMediaCodec.setCallback(mCodecCallback);
            }
        } catch (Exception e) {
            // A failure while resetting, creating or configuring is logged and reported to the
            // listener, not thrown.
            String errorMsg = e.getMessage();
            RLog.d(TAG, "setEncoderParameter error,error msg = " + errorMsg);
            if (mVideoEncodeListener != null) {
                mVideoEncodeListener.onPrepareEncoderFail(errorMsg);
            }
        }
    }

    private MediaCodec.Callback mCodecCallback = new MediaCodec.Callback() {
        @Override
        public void onInputBufferAvailable(MediaCodec mediaCodec, int index) {
            RLog.d(TAG, "onInputBufferAvailable " + System.currentTimeMillis());
        }

        @Override
        public void onOutputBufferAvailable(MediaCodec mediaCodec, int index, MediaCodec.BufferInfo bufferInfo) {
            if (mediaCodec == null) {
                return;
            }
            try {
                // Empty buffers are only logged. In both cases the buffer is then handed back to
                // the codec so it can be reused.
                if (bufferInfo.size > 0) {
                    encodeToVideoTrack(index, mediaCodec, bufferInfo);
                } else {
                    RLog.e(TAG, "BufferInfo size is less than 0, info size: " + bufferInfo.size);
                }
                mediaCodec.releaseOutputBuffer(index, bufferInfo.presentationTimeUs);
            } catch (Exception e) {
                RLog.e(TAG, "onOutputBufferAvailable release error: " + e.getMessage());
            }


        }

        @Override
        public void onError(MediaCodec mediaCodec, MediaCodec.CodecException e) {
            // Codec runtime errors reach the listener through the same callback as setup failures.
            RLog.e(TAG, "onError: " + e.getMessage());
            if (mVideoEncodeListener != null) {
                mVideoEncodeListener.onPrepareEncoderFail(e.getMessage());
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec mediaCodec, MediaFormat mediaFormat) {
            RLog.d(TAG, "onOutputFormatChanged");
        }
    };

    @Override
    public void onDateUpdate() {

    }

    @Override
    public void start() {
        // Clearing the key-frame time disables the 20-second check until the first key frame of
        // this run.
        mLastRequestKeyFrameTime = 0L;
        // Needs a codec from a successful setEncoderParameter; if mMediaCodec is null, this throws
        // NullPointerException.
        mMediaCodec.start();
    }

    @Override
    public Surface getSurface() {
        if (mMediaCodec != null) {
            // Each call creates a new input surface. MediaCodec allows this only after configure
            // and before start.
            return mMediaCodec.createInputSurface();
        }
        return null;
    }

    @Override
    public void resumeEncoding() {
        if (mMediaCodec != null) {
            try {
                // Discards pending buffers. In asynchronous mode the codec then needs start() to
                // go on. An IllegalStateException, e.g. when the codec is not running, is logged
                // and ignored.
                mMediaCodec.flush();
                mMediaCodec.start();
            } catch (IllegalStateException e) {
                RLog.e(TAG, "media codec flush error", e);
            }
        }
    }

    @Override
    public void requestKeyFrame() {
        RLog.i(TAG, "onSendKeyFrame:");
        // Below API 23 no request is sent. The value 0 in the bundle asks the running codec for a
        // sync frame soon.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Bundle params = new Bundle();
            params.putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0);
            try {
                if (mMediaCodec != null) {
                    mMediaCodec.setParameters(params);
                }
            } catch (IllegalStateException e) {
                RLog.d(TAG, "requestKeyFrame,error: " + e.getMessage());
            }
        }
    }

    @Override
    public void release() {
        RLog.d(TAG, "MediaCodec encoder release");
        try {
            // No codec when setup failed before it was created. A failed stop, e.g. in the
            // error state, still releases the codec and ends the thread.
            if (mMediaCodec != null) {
                try {
                    mMediaCodec.stop();
                } catch (IllegalStateException e) {
                    RLog.e(TAG, "stop mediacodec error: " + e);
                }
                mMediaCodec.release();
            }
            // Fields are cleared so that a later setEncoderParameter creates a new codec, thread
            // and handler.
            mMediaCodec = null;
            mOutData = null;
            if (mEncodeThread != null) {
                // quitSafely lets callbacks already queued on the thread run before its looper
                // stops.
                mEncodeThread.quitSafely();
            }
            mEncodeThread = null;
            mEnCodeHandler = null;
        } catch (IllegalStateException e) {
            RLog.e(TAG, "stop mediacodec error: " + e);
        }
    }

    /**
     * 编码输出数据
     */
    private synchronized void encodeToVideoTrack(
            int index, MediaCodec encoder, MediaCodec.BufferInfo info) {
        // Runs on the codec callback thread and is synchronized on this encoder. The payload is
        // info.size bytes at info.offset in the output buffer.
        ByteBuffer encodeData = encoder.getOutputBuffer(index);
        // The info.size bytes at info.offset go to the start of mOutData, where the listener
        // reads them.
        encodeData.position(info.offset);
        encodeData.get(mOutData, 0, info.size);
        if (mVideoEncodeListener != null) {
            // A timestamp that does not increase is only logged; the data is still delivered.
            if (info.presentationTimeUs <= mLastPresentationTimeUs) {
                RLog.d(TAG, "encodeToVideoTrack: info.presentationTimeUs < mLastPresentationTimeUs");
            }
            mLastPresentationTimeUs = info.presentationTimeUs;
            mVideoEncodeListener.onEncodeVideoData(mOutData, info.size, info.presentationTimeUs);
        }
        // Exact equality matches only buffers whose sole flag is CODEC_CONFIG (SPS/PPS). Such data
        // has already been delivered above. Clearing encodeData makes the debug counting below
        // skip it.
        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            info.size = 0;
            RLog.i(TAG, "encodeToVideoTrack,this is a SPS or PPS");
            RLog.i(TAG, "encode success: " + info.size);
            encodeData = null;
        }
        if (info.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
            // The time is kept in whole seconds so it can be compared with the 20-second limit.
            mLastRequestKeyFrameTime = System.nanoTime() / 1000000000;
            RLog.i(TAG, "encodeToVideoTrack,this is a key frame");
        }

        // 距上一个关键帧超过20秒则主动请求关键帧
        long time = System.nanoTime() / 1000000000 - mLastRequestKeyFrameTime;
        if (mLastRequestKeyFrameTime != 0 && time > 20) {
            mLastRequestKeyFrameTime = System.nanoTime() / 1000000000;
            requestKeyFrame();
        }

        if (encodeData != null) {
            // In debug mode with OPENGL_CONTROL, the input time stored for this buffer's count is
            // subtracted from now, and the difference is added to MirrorHelper.sTotalEncodeDelay.
            if (ScreenShare.getInstance().getDebug()) {
                sCount++;
                if (ScreenShare.getInstance().getConfig().getFpsControlType() == ScreenRequest.FpsControlType.OPENGL_CONTROL) {
                    Long inputTime = MirrorHelper.sEncodeTimeMap.get(sCount);
                    if (inputTime != null) {
                        MirrorHelper.sTotalEncodeDelay.set(MirrorHelper.sTotalEncodeDelay.get() + (System.currentTimeMillis() - inputTime));
                    }
                }
            }
            // Sets the buffer's position and limit to just the payload bytes.
            encodeData.position(info.offset);
            encodeData.limit(info.offset + info.size);
        }
    }

}
