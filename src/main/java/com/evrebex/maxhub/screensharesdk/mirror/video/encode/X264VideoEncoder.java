/*
 * Encodes in software through JniX264. Frames drawn onto an ImageReader Surface arrive as RGBA
 * images on a dedicated handler thread, are converted to I420 with YuvUtils, and are passed to the
 * native encoder. The native callback forwards H.264 data to the listener. setEncoderParameter
 * replaces the reader and sets native parameters while encoding is paused. mNeedEncodeData allows
 * one frame per onDateUpdate call and drops the rest. release pauses, closes the reader, quits the
 * thread and closes the native encoder.
 */
package com.evrebex.maxhub.screensharesdk.mirror.video.encode;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.drasarel.x264.encoder.JniX264;
import com.wuwang.libyuv.YuvUtils;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public class X264VideoEncoder implements IVideoEncoder{
    private final static String TAG = "X264VideoEncoder";
    /**
     * While true, image callbacks return at once. It is set during reconfiguration and release.
     */
    private AtomicBoolean mIsPause = new AtomicBoolean(false);
    /**
     * Starts true so the first image is encoded. Each encoded image clears it, and onDateUpdate
     * sets it again.
     */
    private AtomicBoolean mNeedEncodeData = new AtomicBoolean(true);
    public ImageReader mImageReader;

    private JniX264 mJniX264;
    /**
     * Direct buffers are reused across frames and reallocated only when a frame needs more room.
     */
    private ByteBuffer mRGBABuffer;
    private ByteBuffer mYuv420pBuffer;
    private Handler mHandler;
    HandlerThread mHandlerThread;

    private VideoEncodeListener mVideoEncodeListener;

    private int mFps;
    private int mBitrate;
    private Resolution mResolution;

    public X264VideoEncoder() {
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.setName("X264Encoder");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        // Native output goes straight to the listener, so it must be set before the first frame is
        // encoded or this throws NullPointerException. The timestamp is microseconds from
        // System.nanoTime() at callback time.
        mJniX264 = new JniX264((byte[] h264Data, int result) ->
                mVideoEncodeListener.onEncodeVideoData(h264Data, result,
                        System.nanoTime()/1000L)
        );
        mJniX264.initX264Encode();
    }

    @Override
    public void setVideoEncodeListener(VideoEncodeListener videoEncodeListener) {
        mVideoEncodeListener = videoEncodeListener;
    }

    @Override
    public void setEncoderParameter(Resolution resolution, int fps, int bitrate) {
        try {
            RLog.d(TAG, "setEncoderParameter");
            // Pausing makes new image callbacks return early. The 100 ms sleep gives a callback
            // already past that check time to finish before its reader is closed.
            mIsPause.set(true);
            this.mResolution = resolution;
            this.mFps = fps;
            this.mBitrate = bitrate;
            Thread.sleep(100);
            if (mImageReader != null) {
                mImageReader.close();
                mImageReader = null;
            }
            // RGBA_8888 puts every pixel, 4 bytes each, in plane 0. At most 2 images can be held
            // at once.
            mImageReader = ImageReader.newInstance(mResolution.getWidth(),
                    mResolution.getHeight(), PixelFormat.RGBA_8888, 2);
            mImageReader.setOnImageAvailableListener(mImageReaderListener, mHandler);
            mJniX264.setParameter(mResolution.getWidth(), mResolution.getHeight(), mFps, mBitrate);
            mIsPause.set(false);
        } catch (Exception e) {
            String errorMsg = e.getMessage();
            RLog.d(TAG, "setEncoderParameter,error msg: " + errorMsg);
            mVideoEncodeListener.onPrepareEncoderFail(errorMsg);
        }
    }

    @Override
    public void start() {

    }

    @Override
    public Surface getSurface() {
        // The surface belongs to the current reader, so after setEncoderParameter replaces the
        // reader, callers need to fetch it again.
        if (mImageReader != null) {
            return mImageReader.getSurface();
        }
        return null;
    }


    @Override
    public void resumeEncoding() {
        // 未实现
    }

    @Override
    public void requestKeyFrame() {
        // 未实现
    }

    @Override
    public void onDateUpdate() {
        // Lets the next available image be encoded.
        mNeedEncodeData.set(true);
    }

    @Override
    public void release() {
        RLog.d(TAG, "X264 encoder release");
        mIsPause.set(true);
        try {
            // As in setEncoderParameter, the pause and sleep come before the reader and native
            // encoder are closed. An interrupt is printed, and release goes on.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mImageReader != null) {
            mImageReader.close();
            mImageReader = null;
        }
        // The thread is only started in the constructor, so after release this instance is not set
        // up again.
        mHandlerThread.quitSafely();
        mJniX264.closeX264Encode();
    }

    private ImageReader.OnImageAvailableListener mImageReaderListener = (ImageReader reader) -> {
        if (mIsPause.get()) {
            return;
        }
        // May return null when no image is queued.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        if (!mNeedEncodeData.get()) {
            // 需要手动close，不然image资源会被用尽，不再回调
            image.close();
            return;
        }
        // Cleared before conversion, so a frame that fails still uses up the permission until the
        // next onDateUpdate.
        mNeedEncodeData.set(false);
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            Image.Plane[] planes = image.getPlanes();
            int rowStride = planes[0].getRowStride();
            ByteBuffer bufferRgba = planes[0].getBuffer();
            // Copies plane 0, including any row padding, into a reusable direct buffer and rewinds
            // it for the converter. Without padding, 1280x720 needs 1280*4*720 = 3,686,400 bytes.
            if (mRGBABuffer == null || mRGBABuffer.remaining() < bufferRgba.remaining()) {
                mRGBABuffer = ByteBuffer.allocateDirect(bufferRgba.remaining());
                RLog.d(TAG, "RGBA ByteBuffer allocateDirect: ");
            }
            mRGBABuffer.put(bufferRgba);
            mRGBABuffer.rewind();

            // I420 takes width*height bytes of Y plus a quarter of that each for U and V. For
            // example, 1280x720 needs 1,382,400 bytes.
            if (mYuv420pBuffer == null || mYuv420pBuffer.remaining() < width * height * 3/2) {
                mYuv420pBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
                mYuv420pBuffer.rewind();
                RLog.d(TAG, "Yuv420p ByteBuffer allocateDirect: ");
            }

            rgba2yuv420StartTime = System.currentTimeMillis();
            // The strides describe a tightly packed I420 layout: Y rows of width bytes, and U and
            // V rows of width/2 bytes.
            YuvUtils.RgbaToI420(0x01001040, mRGBABuffer, rowStride ,
                    mYuv420pBuffer, width, width / 2,
                    width / 2, width, height);

            startEncodeH264Time = System.currentTimeMillis();
            // The millisecond timestamp passed here differs from the one the listener receives,
            // which the native callback takes from System.nanoTime().
            mJniX264.encoderH264(mYuv420pBuffer, width * height * 3 / 2, System.currentTimeMillis());
        } catch (Exception e) {
            RLog.d(TAG, "error: " + e.getMessage());
        } finally {
            // Every acquired image is closed; otherwise the two reader slots fill and image
            // callbacks stop.
            image.close();
        }

    };
    /**
     * Millisecond start times of the last RGBA-to-I420 conversion and the last native encode call.
     */
    long rgba2yuv420StartTime = 0, startEncodeH264Time = 0;
}
