/*
 * Mirrors the phone screen through MediaProjection on top of MirrorManager. startScreenMirror
 * throttles repeated starts, creates the protocol service on first use and hands the permission
 * result to MirrorHelper. On Android 10 and later it passes the raw code and intent; on older
 * versions it passes a MediaProjection it has already built. It then runs the shared start.
 * Protocol callbacks set the SCREEN_MIRRORING status, size the encoder to the server resolution,
 * and start or stop MirrorService and the projection.
 */
package com.evrebex.maxhub.screensharesdk;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.MirrorProtocolService;
import com.evrebex.maxhub.screensharesdk.common.codec.CodecLimit;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorService;
import com.evrebex.maxhub.screensharesdk.status.MirrorStatus;

import java.util.Objects;

public class ScreenMirrorManager extends MirrorManager {

    /**
     * Milliseconds. Starts and stops keep separate timestamps, so a stop right after a start is
     * not blocked.
     */
    private static final int TIME_INTERVAL = 500;
    private static final String TAG = "ScreenMirrorManager";
    private long mLastStartTime = 0;
    private long mLastStopTime = 0;

    public ScreenMirrorManager() {
    }

    @Override
    public boolean isMirroring() {
        return isScreenMirroring();
    }

    /**
     * 上层负责获取权限,获取控制权默认使用类型：{@link MirrorType#TYPE_JOIN}
     *
     * @param resultCode startActivityForResult 返回码
     * @param resultData startActivityForResult 返回的 Intent
     */
    public void startScreenMirror(Context context, int resultCode, Intent resultData) {
        startScreenMirror(context, resultCode, resultData, MirrorType.TYPE_JOIN);
    }

    /**
     * 上层负责获取权限
     *
     * @param resultData startActivityForResult 返回的 Intent
     * @param resultCode startActivityForResult 返回码
     * @param mirrorType {@link MirrorType}
     */
    public void startScreenMirror(Context context,
                                  int resultCode, Intent resultData, MirrorType mirrorType) {
        //避免短时间内重复投影
        if (System.currentTimeMillis() - mLastStartTime < TIME_INTERVAL) {
            RLog.e(TAG, "startScreenMirror too fast!!!");
            return;
        }
        // The service is built once, with this manager as its argument, and later starts reuse it.
        if (null == mService) {
            mService = new MirrorProtocolService(this);
        }
        // The timestamp is taken only after the throttle passes, so rejected calls do not extend
        // the window; calls at 1000, 1300 and 1600 ms let the first and third through.
        mLastStartTime = System.currentTimeMillis();
        // Any earlier projection is released before the new permission result is stored.
        MirrorHelper.getInstance().destroyProjection();

        //android 10 及以上
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MirrorHelper.getInstance().setResultCode(resultCode);
            MirrorHelper.getInstance().setResultData(resultData);

        } else {
            MediaProjectionManager mediaProjectionManager =
                    (MediaProjectionManager)
                            context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

            // Before Android 10 the projection is built here; requireNonNull throws with this
            // message if the system returns null, so super.startMirror never runs.
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(resultCode, resultData);

            Objects.requireNonNull(mediaProjection, "mediaProjection cannot be null");

            MirrorHelper.getInstance().setMediaProjection(mediaProjection);
        }

        super.startMirror(mirrorType);
    }

    public boolean isScreenMirroring() {
        return mStatus == MirrorStatus.SCREEN_MIRRORING;
    }

    @Override
    public void stopMirror() {
        // Uses the same 500 ms throttle with its own timestamp; a throttled stop also skips the
        // audit unlock and the onExit notifications.
        if (System.currentTimeMillis() - mLastStopTime < TIME_INTERVAL) {
            RLog.e(TAG, "stopMirror too fast!!!");
            return;
        }
        mLastStopTime = System.currentTimeMillis();
        super.stopMirror();
    }

    @Override
    public void mirrorSuccess() {

        RLog.d(TAG, "onMirrorSuccess");

        // Both statuses are set before super, which then takes the audit lock and notifies
        // onSuccess.
        ScreenShare.getInstance().setStatus(ScreenShareStatus.SCREEN_MIRRORING);
        mStatus = MirrorStatus.SCREEN_MIRRORING;

        super.mirrorSuccess();
    }

    @Override
    public void onBufferIsFull(boolean isFull) {
        MirrorHelper.getInstance().onBufferIsFull(isFull);
    }

    public void destroyScreenMirror() {
        MirrorHelper.getInstance().destroy();
        super.destroyMirror();
    }

    @Override
    public void onResolutionChange(int width, int height) {
        // A non-positive size falls back to the last stored server size; for example, 0x0 after
        // 1920x1080 reuses 1920x1080, which is stored back and passed to CodecLimit to pick the
        // encoder size.
        if (width <= 0 || height <= 0) {
            width = MirrorHelper.sServerWidth;
            height = MirrorHelper.sServerHeight;
        }

        MirrorHelper.sServerWidth = width;
        MirrorHelper.sServerHeight = height;

        Resolution recorderRes = CodecLimit.getEncodeResolution(width, height);

        // This callback alone also moves the status to SCREEN_MIRRORING, even without
        // mirrorSuccess.
        mStatus = MirrorStatus.SCREEN_MIRRORING;

        ScreenShare.getInstance().setStatus(ScreenShareStatus.SCREEN_MIRRORING);

        MirrorService.startMe(ScreenShare.getInstance().getContext(), recorderRes.getWidth(), recorderRes.getHeight());
    }

    @Override
    public void onBufferCountFeedback(int bufferCount) {
        MirrorHelper.getInstance().onBufferCountFeedback(bufferCount);
    }

    @Override
    public void onMirrorStartEncode() {
        RLog.d(TAG, "Start encode");
        super.onMirrorStartEncode();
        MirrorService.startMe(ScreenShare.getInstance().getContext());
    }

    @Override
    public void onMirrorStopEncode() {
        RLog.d(TAG, "Stop encode");
        super.onMirrorStopEncode();
        // The stop broadcast is sent before the projection is stopped.
        MirrorService.sendStopMirrorNotificationBroadcast();
        MirrorHelper.getInstance().stopProjection();
    }

    @Override
    public void destroy() {
        // Because super.destroy sets IDLE first, the stopMirror that follows skips its
        // status-reset branch; then MirrorHelper is released and all listeners are dropped.
        super.destroy();
        stopMirror();
        destroyScreenMirror();
        removeAllListener();
    }
}
