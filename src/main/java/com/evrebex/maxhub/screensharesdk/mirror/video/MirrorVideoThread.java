/*
 * Captures the screen through a MediaProjection into a virtual display, encodes the frames with
 * either a MediaCodec or an x264 encoder, and hands each encoded packet to the shared DataSource
 * controller, optionally also appending it to a file. The constructor and setEncoderParameter read
 * the global ScreenShare config, build the encoder first and then the frame control strategy,
 * because the strategy is given the encoder's surface. The strategy calls back to create or reuse
 * the virtual display and to signal new frame data. run repeatedly asks the strategy to record
 * under mRecordLock until stopped or until too many consecutive failures. setEncoderParameter and
 * stopThreadAndWaitForRelease take the same lock, so the strategy and encoder are never replaced
 * or released during a capture step.
 */
package com.evrebex.maxhub.screensharesdk.mirror.video;

import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.util.Log;
import android.view.Surface;

import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.FileUtils;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.config.ScreenRequest;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.IVideoEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.MediaCodecVideoEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.X264VideoEncoder;
import com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol.DefaultFpsControlStrategy;
import com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol.IFpsControlStrategy;
import com.evrebex.maxhub.screensharesdk.mirror.video.framecontrol.OpenGlFpsControlStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MirrorVideoThread extends Thread {

    private static final String TAG = "MirrorVideoManager";

    /**
     * The run loop checks this after incrementing the failure counter with a strict greater-than,
     * so it quits on the sixth consecutive failure: counts 1 to 5 pass and 6 breaks.
     */
    private static final int MAX_RECORD_VIRTUAL_DISPLAY_ERROR_TIMES = 5;

    // 投屏-MediaProjection
    private MediaProjection mMediaProjection;

    // 投屏-VirtualDisplay
    private VirtualDisplay mVirtualDisplay;
    /**
     * Set once by stopThreadAndWaitForRelease and never cleared; run reads it both before and
     * inside mRecordLock, and a second stop call returns early on it.
     */
    private AtomicBoolean mIsQuit = new AtomicBoolean(false);
    /**
     * While true, run sleeps 5 ms per pass and skips capture; the encoder and strategy are left in
     * place, so clearing it resumes without any rebuild.
     */
    private AtomicBoolean mIsPause = new AtomicBoolean(false);

    // 镜像投屏过程中录制视频
    private AtomicBoolean mIsRecordVideo = new AtomicBoolean(false);
    /**
     * Read on the encoder's callback thread for every packet, but only while mIsRecordVideo is
     * true.
     */
    private String mRecordVideoPath = "";

    // 视频编码器
    private IVideoEncoder mVideoEncoder;

    // 画面内容控制
    private IFpsControlStrategy mFpsControlStrategy;
    // 当前编码模式 MEDIA_CODEC/X264
    private EncoderType mCurrentEncoderType;

    // 投屏-编码大小
    private Resolution mEncoderRes;
    // recordVirtualDisplay连续异常次数
    private volatile AtomicInteger mRecordVirtualDisplayErrorTimes = new AtomicInteger(0);
    // Held while a frame is recorded: a parameter change and stop wait for it before they
    // release the frame control strategy and the encoder.
    private final Object mRecordLock = new Object();

    /**
     * Buffer-count thresholds for onBufferCountFeedback; each higher level divides the configured
     * frame rate by a larger factor.
     */
    private static final int LOW_DELAY_COUNT = 2;
    private static final int MEDIUM_DELAY_COUNT = 5;
    private static final int HIGH_DELAY_COUNT = 8;

    /**
     * Order matters here: initEncoder must run before initFpsControlStrategy, because the strategy
     * reads mVideoEncoder.getSurface() and its onDataUpdate calls into mVideoEncoder.
     */
    public MirrorVideoThread(MediaProjection mediaProjection, Resolution encodeRes) {
        // 根据配置确认使用H264硬编码MediaCodec或软编码x264
        EncoderType encoderType = ScreenShare.getInstance().getConfig().getMirrorEncodeType();
        ScreenRequest.FpsControlType fpsControlType = ScreenShare.getInstance().getConfig().getFpsControlType();
        int frameRate = ScreenShare.getInstance().getConfig().getFps();
        int bitRate = ScreenShare.getInstance().getConfig().getBitRate();

        RLog.d(TAG, "MirrorVideoManager,Encoder Type: " + encoderType + ", width: " + encodeRes.getWidth()
                + ", height: " + encodeRes.getHeight() + ", fps: " + frameRate + ", bitrate: " + bitRate);
        mMediaProjection = mediaProjection;
        mEncoderRes = encodeRes;
        mCurrentEncoderType = encoderType;
        RLog.d(TAG, "acquire width " + mEncoderRes.getWidth() + " acquire height " + mEncoderRes.getHeight()
                + ", fps: " + frameRate + ", bitrate: " + bitRate);
        // 初始化编码器
        initEncoder(encoderType, frameRate, bitRate);
        // 获取帧控制策略，保证refresh刷新频率
        initFpsControlStrategy(fpsControlType, frameRate);

        // mediacodec这里直接start
        if (encoderType == EncoderType.MEDIA_CODEC) {
            // MediaCodec is started only after the strategy has set up the virtual display on its
            // surface; the x264 encoder is not started in this class.
            mVideoEncoder.start();
        }
    }

    /**
     * 通过策略类，控制刷新频率，同时初始化VirtualDisplay
     */
    private void initFpsControlStrategy(ScreenRequest.FpsControlType fpsControlType, int fps) {
        RLog.d(TAG, "initFpsControlStrategy");
        // 先释放旧的帧控制策略
        if (mFpsControlStrategy != null) {
            // Dropping the old strategy first lets setEncoderParameter call this again to rebind
            // the display to a rebuilt or reconfigured encoder.
            mFpsControlStrategy.release();
            mFpsControlStrategy = null;
        }
        mFpsControlStrategy = createFpsControlStrategy(fpsControlType);
        // The surface handed back in onCreateVirtualDisplay, not necessarily the encoder's own, is
        // what the virtual display renders into; that choice belongs to the strategy.
        mFpsControlStrategy.initVirtualDisplay(mVideoEncoder.getSurface(), mEncoderRes,
                new IFpsControlStrategy.FpsControlListener() {
                    @Override
                    public void onCreateVirtualDisplay(Surface surface) {
                        // Without a projection no display is created and mVirtualDisplay stays
                        // null, which is why stop checks it before releasing.
                        if (mMediaProjection == null) {
                            RLog.d(TAG, "createVirtualDisplay fail,mMediaProjection == null");
                            return;
                        }
                        final int width = mEncoderRes.getWidth();
                        final int height = mEncoderRes.getHeight();
                        // 首次创建VirtualDisplay
                        if (mVirtualDisplay == null) {
                            // From Android 14 a projection refuses to capture until a callback is registered.
                            mMediaProjection.registerCallback(new MediaProjection.Callback() { }, null);
                            // The display is created at most once per thread; every later strategy
                            // reuses it through the branch below, keeping the same display ID
                            // across parameter changes.
                            mVirtualDisplay = mMediaProjection.createVirtualDisplay("screen",
                                    width, height, SystemUtil.getDeviceDpi(),
                                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC,
                                    surface, null, null);
                            RLog.d(TAG, "createVirtualDisplay, VirtualDisplayID:" + mVirtualDisplay.getDisplay().getDisplayId());
                        } else {
                            // 复用已有VirtualDisplay，更新surface和尺寸
                            RLog.d(TAG, "Use exist displayID, VirtualDisplayID:" + mVirtualDisplay.getDisplay().getDisplayId());
                            // The surface is swapped before the resize so the display renders into
                            // the new strategy's surface at the new encoder size.
                            mVirtualDisplay.setSurface(surface);
                            mVirtualDisplay.resize(width, height, SystemUtil.getDeviceDpi());
                        }
                    }

                    // Each frame update from the strategy is forwarded to the current encoder
                    // through onDateUpdate.
                    @Override
                    public void onDataUpdate() {
                        // 帧数据更新后通知编码器
                        mVideoEncoder.onDateUpdate();
                    }
                });
        // Sets the configured rate as the starting point; onBufferCountFeedback later lowers or
        // restores it on this same strategy.
        mFpsControlStrategy.setFrameRate(fps);
    }

    /**
     * 初始化编码器
     *
     * @param mode MEDIA_CODEC/X264
     */
    private void initEncoder(EncoderType mode, int fps, int bitRate) {
        RLog.d(TAG, "initEncoder");
        // Reached from setEncoderParameter only after it has already released and nulled an
        // encoder of the old type, so this branch covers a direct re-init.
        if (mVideoEncoder != null) {
            RLog.d(TAG, "Encoder is not null, release the encoder");
            mVideoEncoder.release();
            mVideoEncoder = null;
        }
        // Any type other than X264 falls through to the MediaCodec encoder.
        switch (mode) {
            case X264:
                mVideoEncoder = new X264VideoEncoder();
                break;
            case MEDIA_CODEC:
            default:
                mVideoEncoder = new MediaCodecVideoEncoder();
                break;
        }

        // 数据回调
        mVideoEncoder.setVideoEncodeListener(new IVideoEncoder.VideoEncodeListener() {
            @Override
            public void onEncodeVideoData(byte[] data, int size, long time) {
                // 如果是录制视频，这里写文件
                if (mIsRecordVideo.get()) {
                    // Runs on the encoder callback thread before the packet is queued; recordVideo
                    // opens and closes the file for each packet.
                    recordVideo(data, size, mRecordVideoPath);
                }
                // Every packet is queued for sending whether or not it is also being recorded.
                DataSource.getInstance().getDataController().addPackage(data, size, time);
            }

            @Override
            public void onPrepareEncoderFail(String errorMsg) {
                RLog.e(TAG, "onPrepareEncoderFail errorMsg " + errorMsg);
                // An encoder that fails to prepare stops the whole mirror session through the
                // mirror manager rather than only this thread.
                ScreenShare.getInstance().getScreenMirrorManager().stopMirror();
            }
        });
        // 当前编码参数与设定
        mVideoEncoder.setEncoderParameter(mEncoderRes, fps, bitRate);
    }

    public synchronized void pauseEncode() {
        RLog.d(TAG, "pauseEncode");
        mIsPause.set(true);
    }

    public synchronized void restartEncode() {
        RLog.d(TAG, "restartEncode");
        mIsPause.set(false);
    }

    public synchronized boolean getIsPause() {
        return mIsPause.get();
    }

    /**
     * Takes effect on the next encoded packet, as the encode listener checks it each time.
     */
    public void setIsRecordVideo(boolean isRecordVideo) {
        mIsRecordVideo.set(isRecordVideo);
    }

    public void setRecordVideoPath(String recordPath) {
        mRecordVideoPath = recordPath;
    }

    /**
     * 设置编码参数，当更改码率或者分辨率等参数的时候，需要根据EncoderType的变化，去选择创建哪种编码器
     */
    public void setEncoderParameter(Resolution encoderRes) {
        // Only the resolution comes from the caller; encoder type, fps control type, fps and bit
        // rate are reread from the current config.
        EncoderType newEncodeType = ScreenShare.getInstance().getConfig().getMirrorEncodeType();
        ScreenRequest.FpsControlType fpsControlType = ScreenShare.getInstance().getConfig().getFpsControlType();
        int fps = ScreenShare.getInstance().getConfig().getFps();
        int bitRate = ScreenShare.getInstance().getConfig().getBitRate();

        RLog.d(TAG, "setRecorderParameter,Encoder Type: " + newEncodeType + ", width: " + encoderRes.getWidth()
                + ", height: " + encoderRes.getHeight() + ", fps: " + fps + ", bitrate: " + bitRate);
        synchronized (mRecordLock) {
            // 如果编码模式发生变化，需要重新生成编码器
            if (newEncodeType != mCurrentEncoderType) {
                RLog.d(TAG, "Encoder mode change, release the old encoder");
                mVideoEncoder.release();
                mVideoEncoder = null;
            }
            mCurrentEncoderType = newEncodeType;

            mEncoderRes = encoderRes;
            if (mVideoEncoder == null) {
                RLog.d(TAG, "Video encoder is null, init encoder");
                initEncoder(newEncodeType, fps, bitRate);
            } else {
                RLog.d(TAG, "Video encoder is not null, setEncoderParameter");
                mVideoEncoder.setEncoderParameter(mEncoderRes, fps, bitRate);
            }

            // The strategy is always rebuilt, whichever encoder path ran, so the display is
            // rebound to the current encoder surface and size.
            initFpsControlStrategy(fpsControlType, fps);

            // mediacodec这里直接start
            if (mCurrentEncoderType == EncoderType.MEDIA_CODEC) {
                // MediaCodec is started again after each parameter change, matching the
                // constructor's order.
                mVideoEncoder.start();
            }
        }
    }

    /**
     * Returns a 720 by 1280 default when no resolution is held.
     */
    public Resolution getEncoderRes() {
        if (mEncoderRes == null) {
            return new Resolution(720, 1280);
        }
        return mEncoderRes;
    }

    @Override
    public void run() {
        RLog.i(TAG, "recordVirtualDisplay start");

        while (!mIsQuit.get()) {
            // 暂停编码时不录制virtualdisplay
            if (mIsPause.get()) {
                try {
                    // The short sleep keeps a paused loop from spinning the CPU while it polls
                    // mIsPause and mIsQuit.
                    Thread.sleep(5);
                } catch (Exception e) {
                    RLog.e(TAG, "recordVirtualDisplay exception " + e.getLocalizedMessage());
                }
                continue;
            }
            try {
                synchronized (mRecordLock) {
                    // Checked again inside the lock because stop may have set the flag and
                    // released everything while this thread waited for the lock.
                    if (mIsQuit.get()) {
                        break;
                    }
                    // The loop adds no delay after a successful step, so the call rate is set by
                    // the strategy.
                    mFpsControlStrategy.recordVirtualDisplay();
                }
                // 成功后重置异常计数
                mRecordVirtualDisplayErrorTimes.set(0);
            } catch (Exception e) {
                RLog.e(TAG, "recordVirtualDisplay exception " + e.getLocalizedMessage());
                try {
                    // Backs off 10 ms after a failure before the next attempt.
                    Thread.sleep(10);
                } catch (Exception e1) {
                    RLog.e(TAG, "Thread.sleep() error" + e1.getLocalizedMessage());
                }

                // Only consecutive failures count: any success resets the counter to 0, so five
                // failures, a success and five more failures never end the loop.
                mRecordVirtualDisplayErrorTimes.getAndIncrement();
                // 异常次数处理
                if (mRecordVirtualDisplayErrorTimes.get() > MAX_RECORD_VIRTUAL_DISPLAY_ERROR_TIMES) {
                    RLog.e(TAG, "recordVirtualDisplay error more than max limit,quit record virtual display");
                    // Breaking ends the thread without releasing anything; release still happens
                    // only in stopThreadAndWaitForRelease.
                    break;
                }
            }
        }

        RLog.i(TAG, "recordVirtualDisplay end");
    }

    public synchronized void resumeEncoding() {
        mVideoEncoder.resumeEncoding();
    }

    public void sendKeyFrame() {
        mVideoEncoder.requestKeyFrame();
    }

    /**
     * 停止虚拟屏录制，请求编码线程结束循环，并释放VirtualDisplay、帧控制策略和编码器
     */
    public synchronized void stopThreadAndWaitForRelease() {

        RLog.d(TAG, "stopThreadAndWaitForRelease");
        // Makes stop idempotent, so the display, strategy and encoder are released only once.
        if (mIsQuit.get()) {
            return;
        }
        // 请求停止编码线程
        mIsQuit.set(true);

        // Waits for a capture under way to end; the run loop then sees mIsQuit and records no
        // more. Releasing the display first stops frames reaching the strategy and the encoder
        // before they are released. Without a projection no display was created.
        synchronized (mRecordLock) {
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            mFpsControlStrategy.release();
            mVideoEncoder.release();
        }
    }

    /**
     * 根据传入的FpsControlType参数选择创建不同的帧控制策略
     */
    private IFpsControlStrategy createFpsControlStrategy(ScreenRequest.FpsControlType type) {

        RLog.i(TAG, "createFpsControlStrategy : " + type);

        // NONE selects the default strategy; every other type gets the OpenGL strategy.
        switch (type) {
            case NONE:
                DefaultFpsControlStrategy fpsBlankStrategy = new DefaultFpsControlStrategy();
                // In setEncoderParameter mCurrentEncoderType is updated before the strategy is
                // rebuilt, so the new strategy sees the new encoder type.
                fpsBlankStrategy.setEncodeType(mCurrentEncoderType);
                return fpsBlankStrategy;
            default:
                return new OpenGlFpsControlStrategy();
        }
    }

    /**
     * 根据反馈的缓冲区数量，超过阈值时降低帧率
     */
    public void onBufferCountFeedback(int bufferCount) {
        // Worked example with a configured 30 fps: 9 buffers gives 30/10 = 3 fps, 6 gives 30/5 =
        // 6, 2 to 4 gives 30/3 = 10, and 0 or 1 restores 30. Integer division means a configured
        // rate below 10 becomes 0 at the highest level.
        int frameRate = ScreenShare.getInstance().getConfig().getFps();
        if (bufferCount >= HIGH_DELAY_COUNT) {
            mFpsControlStrategy.setFrameRate(frameRate / 10);
        } else if (bufferCount >= MEDIUM_DELAY_COUNT) {
            mFpsControlStrategy.setFrameRate(frameRate / 5);
        } else if (bufferCount >= LOW_DELAY_COUNT) {
            mFpsControlStrategy.setFrameRate(frameRate / 3);
        } else {
            mFpsControlStrategy.setFrameRate(frameRate);
        }
    }

    /**
     * 录制视频，将编码数据追加写入文件
     *
     * @param data 数据data
     * @param size 数据长度
     * @param filePath 保存地址
     */
    private void recordVideo(byte[] data, int size, String filePath) {
        // FileUtils prepares the file first; if that reports failure the packet is not recorded,
        // though it is still queued for sending.
        if (!FileUtils.createOrExistsFile(filePath)) {
            RLog.d(TAG, "recordVideo, create file failed");
            return;
        }
        File file = new File(filePath);
        FileOutputStream fos = null;
        try {
            if (!file.exists() && !file.createNewFile()) {
                Log.i(TAG, "recordVideo: Create file failed-->" + file.getPath());
                return;
            }
            // Opened in append mode, so each packet is added after the previous ones in one
            // growing stream file.
            fos = new FileOutputStream(file, true);
            // Writes only the first size bytes of data, as the encoder callback reports the valid
            // length separately.
            fos.write(data, 0 ,size);
        } catch (IOException e) {
            Log.e(TAG, "Failed to create/write fisle-->" + file.getName(), e);
        } finally {
            if (fos != null) {
                try {
                    // The stream is closed after every packet, so no file handle is held between
                    // callbacks.
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Exception occured in close FileOutputStream-->" + fos.hashCode(), e);
                }
            }
        }
    }
}
