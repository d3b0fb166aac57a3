/*
 * A process-wide singleton that drives screen mirroring. It keeps the MediaProjection handed in by
 * the caller, creates a MirrorVideoThread to encode it, and reconfigures that thread when the size
 * changes. Start requests go through startProjection, which throttles them by START_INTERVAL and
 * funnels them into doStartProjection. The first start also registers a rotation watcher, which
 * recomputes the target size from the display and calls startProjection again. Buffer feedback
 * pauses and restarts the encoder, guarded by a flag so it cannot interfere while
 * doStartProjection is pausing. stopProjection and destroy tear this down in order.
 */
package com.evrebex.maxhub.screensharesdk.mirror;

import android.content.Intent;
import android.media.projection.MediaProjection;
import android.view.IRotationWatcher;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.CodecLimit;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.common.utils.SystemUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.ThreadUtils;
import com.evrebex.maxhub.screensharesdk.mirror.audio.MirrorAudioManager;
import com.evrebex.maxhub.screensharesdk.mirror.video.MirrorVideoThread;
import com.evrebex.maxhub.screensharesdk.windowmanger.WindowHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class MirrorHelper {
    private static final String TAG = "MirrorHelper";
    private static volatile MirrorHelper sInstance;
    /**
     * The minimum gap in milliseconds between two starts; it is also the delay used for a deferred
     * start.
     */
    private static final int START_INTERVAL = 500;
    /**
     * Upper bounds for the encode size handed to CodecLimit; stopProjection resets them to
     * 1280x720.
     */
    public static volatile int sServerWidth = 1280;
    public static volatile int sServerHeight = 720;
    private long mLastStartTime = 0L;
    private int mLastWidth;
    private int mLastHeight;
    private int resultCode;
    private Intent resultData;
    /**
     * True only while doStartProjection is between its pause and its restart, so onBufferIsFull
     * leaves the encoder alone during a resize.
     */
    private final AtomicBoolean mIsCallingPauseByStartProjection = new AtomicBoolean(false);

    private volatile MediaProjection mMediaProjection;
    private volatile MirrorVideoThread mMirrorVideoManager;

    /**
     * -1 means not yet known, and the rotation watcher then seeds it from the configured default
     * rotation. stopProjection sets it to 0, not -1, so that seeding happens at most once per
     * helper instance.
     */
    private int mCurrentRotation = -1;
    private IRotationWatcher mIRotationWatcher = null;

    private static final AtomicBoolean sIsRecordVideo = new AtomicBoolean(false);
    private static volatile String sRecordVideoPath = "";

    public static volatile AtomicLong sTotalEncodeDelay = new AtomicLong(0);
    public static volatile Map<Integer, Long> sEncodeTimeMap = new HashMap<>();

    /**
     * Double-checked locking over the volatile sInstance; destroy clears it, so the next call
     * builds a fresh helper.
     */
    public static MirrorHelper getInstance() {
        if (sInstance == null) {
            synchronized (MirrorHelper.class) {
                if (sInstance == null) {
                    sInstance = new MirrorHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Requires ScreenShare to already hold a Context. The static record path is reset to external
     * cache/mirror/video/test.h264 each time a helper is built.
     */
    private MirrorHelper() {
        sRecordVideoPath = ScreenShare.getInstance().getContext().getExternalCacheDir()
                + File.separator + "mirror" + File.separator + "video"
                + File.separator + "test.h264";
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        mMediaProjection = mediaProjection;
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultData(Intent resultData) {
        this.resultData = resultData;
    }

    public int getResultCode() {
        return resultCode;
    }

    public Intent getResultData() {
        return resultData;
    }

    public void setResolution(int width, int height) {
        mLastWidth = width;
        mLastHeight = height;
    }

    @Deprecated
    public boolean isMirroring() {
        return mMirrorVideoManager != null && mMirrorVideoManager.isAlive();
    }

    public boolean isMediaProjectionExisted() {
        return mMediaProjection != null;
    }


    public synchronized void startProjection(final int width, final int height) {
        RLog.d(TAG, "startProjection,interval: " + (System.currentTimeMillis() - mLastStartTime));
        // Math.abs keeps a backward clock jump from counting as a fast repeat. Inside the window,
        // a new size is deferred by START_INTERVAL on ThreadUtils' single-thread executor and the
        // window restarts, while a repeat of the last applied size is dropped. For example,
        // 1280x720 at t=0 runs at once, and 720x1280 at t=200 runs near t=700. Then 1280x720 at
        // t=300 is dropped, because mLastWidth and mLastHeight still hold 1280x720 until the
        // deferred run updates them.
        if (Math.abs(System.currentTimeMillis() - mLastStartTime) < START_INTERVAL) {
            if (width != mLastWidth || height != mLastHeight) {
                mLastStartTime = System.currentTimeMillis();
                ThreadUtils.executeBySingleWithDelay(new ThreadUtils.Task<Boolean>() {
                    @Override
                    public Boolean doInBackground() {
                        MirrorHelper.this.doStartProjection(width, height);
                        return true;
                    }

                    @Override
                    public void onSuccess(Boolean result) {

                    }

                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onFail(Throwable t) {

                    }
                }, START_INTERVAL, TimeUnit.MILLISECONDS);
            } else {
                RLog.e(TAG, "Start projection is too fast");
            }
        } else {
            // Outside the window, the start runs synchronously on the calling thread while still
            // holding this monitor.
            mLastStartTime = System.currentTimeMillis();
            doStartProjection(width, height);
        }
    }

    /**
     * This shares a monitor with startProjection and stopProjection, so a deferred start cannot
     * overlap a stop.
     */
    private synchronized void doStartProjection(int width, int height) {
        RLog.i(TAG, "startProjection " + width + " " + height + "   " + Thread.currentThread());
        // A deferred start that fires after mirroring has ended is dropped here.
        if (!ScreenShare.getInstance().getScreenMirrorManager().isMirroring()) {
            RLog.e(TAG, "doStartProjection, Now is not in the mirror");
            return;
        }
        // Recorded before the branch, so the throttle compares later requests against this size.
        mLastWidth = width;
        mLastHeight = height;
        final Resolution res = new Resolution(width, height);
        // A live thread is reconfigured in place: pause, wait 20 ms, apply the new Resolution,
        // wait 10 ms, then restart. The sleeps hold this monitor, so other starts and stops queue
        // behind them.
        if (mMirrorVideoManager != null && mMirrorVideoManager.isAlive()) {
            RLog.d(TAG, "startProjection");
            // The guard is up before the pause, so onBufferIsFull cannot restart it meanwhile.
            mIsCallingPauseByStartProjection.set(true);
            mMirrorVideoManager.pauseEncode();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                RLog.d(TAG, "doStartProjection: " + e.getMessage());
            }
            mMirrorVideoManager.setEncoderParameter(res);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                RLog.d(TAG, "doStartProjection: " + e.getMessage());
            }
            mMirrorVideoManager.restartEncode();
            // Cleared only after restartEncode, so buffer feedback regains control once the
            // encoder is running again.
            mIsCallingPauseByStartProjection.set(false);
        } else {
            // First-start path: the watcher is registered (a no-op if one already exists), and the
            // thread is built on the current projection. Recording settings are copied before
            // start(). Audio capture is prepared on the same projection only when
            // MirrorAudioManager requires it.
            registerRotation();
            mMirrorVideoManager = new MirrorVideoThread(mMediaProjection, res);
            if (sIsRecordVideo.get()) {
                mMirrorVideoManager.setIsRecordVideo(true);
                mMirrorVideoManager.setRecordVideoPath(sRecordVideoPath);
            }
            mMirrorVideoManager.start();
            if (MirrorAudioManager.isNeedRecordAudio()) {
                MirrorAudioManager.getInstance().prepareAudioRecorder(mMediaProjection);
            }
        }

    }

    /**
     * 注册旋转App自动旋转的监听
     */
    private void registerRotation() {
        if (mIRotationWatcher == null) {
            mIRotationWatcher = new IRotationWatcher.Stub() {
                @Override
                public void onRotationChanged(int rotation) {
                    // Rotation values are read by parity, with even logged as portrait and odd as
                    // the other orientation; only a parity change resizes the encoder.
                    RLog.d(TAG, "The rotation is " + rotation + ", is portrait: " + (rotation % 2 == 0));

                    // 配置为固定方向时，不需要进行旋转
                    if (ScreenShare.getInstance().getConfig().getForceFixedOrientation()) {
                        RLog.d(TAG, "don't need change orientation");
                        return;
                    }

                    if (mCurrentRotation == -1) {
                        RLog.d(TAG, "init default rotation");
                        mCurrentRotation = ScreenShare.getInstance().getConfig().getScreenDefaultOration();
                    }
                    // 是否竖屏模式
                    boolean isNowPortrait = rotation % 2 == 0;
                    // 是否默认竖屏模式
                    boolean isDefaultPortrait = ScreenShare.getInstance().getConfig().getScreenDefaultOration() % 2 == 0;
                    // 判断上一个的旋转角是否和当前是同一个状态
                    boolean isImageChange = (mCurrentRotation % 2 == rotation % 2);
                    if (!isImageChange) {
                        boolean isPortrait;
                        mCurrentRotation = rotation;
                        // mCurrentRotation is updated before this check, so a parity change seen
                        // while not screen mirroring is absorbed and never triggers a later
                        // resize.
                        if (!ScreenShare.getInstance().getScreenMirrorManager().isScreenMirroring()) {
                            return;
                        }
                        RLog.d(TAG, "onRotationChanged: " + SystemUtil.getRealWidth() + " " + SystemUtil.getRealHeight());
                        // Portrait is judged against the parity of the default rotation. With
                        // default 0, rotation 1 gives landscape. With default 1, rotation 0 gives
                        // landscape and rotation 1 gives portrait.
                        if (isDefaultPortrait) {
                            isPortrait = isNowPortrait;
                        } else {
                            isPortrait = !isNowPortrait;
                        }
                        int width;
                        int height;
                        // The real display size is sorted by orientation: a 1080x2340 display
                        // gives 1080x2340 for portrait and 2340x1080 for landscape.
                        if (isPortrait) {
                            width = Math.min(SystemUtil.getRealWidth(), SystemUtil.getRealHeight());
                            height = Math.max(SystemUtil.getRealWidth(), SystemUtil.getRealHeight());
                        } else {
                            width = Math.max(SystemUtil.getRealWidth(), SystemUtil.getRealHeight());
                            height = Math.min(SystemUtil.getRealWidth(), SystemUtil.getRealHeight());
                        }
                        RLog.d(TAG, "OrientationChange width: " + width + ", height: " + height);
                        // 设置旋转图像之后对应的内容
                        Resolution res = CodecLimit.getEncodeResolution(sServerWidth, sServerHeight, width, height);
                        startProjection(res.getWidth(), res.getHeight());
                    } else {
                        RLog.d(TAG, "No relation Change, only angle change, from "
                                + mCurrentRotation + " to " + rotation);
                        mCurrentRotation = rotation;
                    }
                }
            };
            WindowHelper.getInstance().registerRotationWatcher(mIRotationWatcher);
        }
    }

    /**
     * Called only from destroy; stopProjection leaves the watcher registered, so a later start
     * reuses it.
     */
    private void unregisterRotation() {
        if (mIRotationWatcher != null) {
            WindowHelper.getInstance().unregisterRotationWatcher(mIRotationWatcher);
            mIRotationWatcher = null;
        }
    }

    /**
     * Before any thread exists, this returns the default server-size fit instead of the encoder's
     * size.
     */
    public Resolution getRecorderRes() {
        if (mMirrorVideoManager == null) {
            RLog.e(TAG, "mMirrorVideoManager is null , return default res");
            return CodecLimit.getEncodeResolution(sServerWidth, sServerHeight);
        }
        return mMirrorVideoManager.getEncoderRes();
    }

    /**
     * Restarts with the last requested or applied size; both are 0 until setResolution or a start
     * has set them.
     */
    public void startProjection() {
        startProjection(mLastWidth, mLastHeight);
    }

    /**
     * Needs a thread created by an earlier start; the call forwards to resumeEncoding.
     */
    public void clearMediacodecBuffer() {
        mMirrorVideoManager.resumeEncoding();
    }

    public void sendKeyFrame() {
        if (mMirrorVideoManager != null) {
            mMirrorVideoManager.sendKeyFrame();
        }
    }


    public static boolean isRecordVideo() {
        return sIsRecordVideo.get();
    }

    public static void setIsRecordVideo(boolean isRecord) {
        sIsRecordVideo.set(isRecord);
    }

    public static String getRecordVideoPath() {
        return sRecordVideoPath;
    }

    public static void setRecordVideoPath(String recordVideoPath) {
        sRecordVideoPath = recordVideoPath;
    }

    public synchronized void stopProjection() {
        // A helper whose sInstance has already been cleared by destroy returns at once.
        if (sInstance == null) {
            return;
        }
        RLog.i(TAG, "stop projection");
        sServerWidth = 1280;
        sServerHeight = 720;
        mCurrentRotation = 0;
        // stopThreadAndWaitForRelease blocks until the thread has released its resources. The
        // field is then nulled, so the next start builds a new thread through the first-start
        // path.
        if (mMirrorVideoManager != null) {
            mMirrorVideoManager.stopThreadAndWaitForRelease();
            mMirrorVideoManager = null;
        }

        // The projection is stopped here only when notifications are off. In both cases the field
        // stays set, and only destroyProjection clears it.
        if (mMediaProjection != null && !ScreenShare.getInstance().getConfig().isShowNotification()) {
            mMediaProjection.stop();
        }

        if (MirrorAudioManager.isNeedRecordAudio()) {
            MirrorAudioManager.getInstance().stop();
        }
    }

    /**
     * The order is: remove the rotation watcher, stop the encoder and audio, stop and drop the
     * projection, then clear the singleton.
     */
    public synchronized void destroy() {
        RLog.d(TAG, "destroy Project");
        unregisterRotation();
        stopProjection();
        destroyProjection();
        sInstance = null;
    }

    public void destroyProjection() {
        if (mMediaProjection != null) {
            mMediaProjection.stop();
            mMediaProjection = null;
        }
    }

    /**
     * 缓冲区已满时暂停编码，未满时恢复编码
     *
     * @param isFull 是否阻塞
     */
    public void onBufferIsFull(boolean isFull) {
        // Acts only on a change of state, so a second isFull=true while already paused does
        // nothing. The guard flag keeps this out of doStartProjection's pause/restart.
        if (mMirrorVideoManager != null && !mIsCallingPauseByStartProjection.get() && mMirrorVideoManager.getIsPause() != isFull) {
            if (isFull) {
                mMirrorVideoManager.pauseEncode();
            } else {
                mMirrorVideoManager.restartEncode();
            }
        }
    }

    public void onBufferCountFeedback(int bufferSize) {
        // Feedback is forwarded only while a thread exists; before the first start it is
        // discarded.
        if (mMirrorVideoManager != null) {
            mMirrorVideoManager.onBufferCountFeedback(bufferSize);
        }
    }

}
