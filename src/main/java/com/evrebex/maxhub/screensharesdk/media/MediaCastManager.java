/*
 * Drives casting of an audio or video file to a receiver. Public methods turn user actions into
 * commands on MediaControlProtocolService, and the inner MediaListener turns the service's replies
 * into state changes and callbacks to the app's OnMediaCastManagerListener. Both sides share
 * mMediaStatus, the pending seek target and the last accepted play time.
 * setMediaCastManagerListener is what registers MediaListener with the service, so it must run
 * before replies are handled. Exiting, whether local or from the receiver, stops the HTTP file
 * server and resets progress; session audit is locked on a successful start and unlocked when the
 * receiver ends playback.
 */
package com.evrebex.maxhub.screensharesdk.media;

import android.net.Uri;
import android.text.TextUtils;

import com.evrebex.maxhub.mobile.protocol.base.MediaControl;
import com.evrebex.maxhub.mobile.protocol.newprotocol.control.MediaControlProtocolService;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;

/**
 * 管理音视频云镜
 */
public class MediaCastManager implements IManager {

    private static final String TAG = MediaCastManager.class.getSimpleName();
    private static final int SET_VOLUME_DOWN = -1;
    private static final int SET_VOLUME_UP = 1;
    private BaseFileInfo mMediaInfo;
    private OnMediaCastManagerListener mediaCastManagerListener;
    /**
     * Pending seek target in the duration's units, or -1 when no seek is waiting for the receiver
     * to catch up.
     */
    private int mSeekProgress = -1;
    /**
     * Last play time accepted from the receiver; compared with the seek target to tell a forward
     * seek from a backward one.
     */
    private int mCurrentProgress = 0;
    private MediaControlProtocolService mService;
    /**
     * Volatile so a write from one thread is seen by readers on another; both the command methods
     * and the MediaListener callbacks write it.
     */
    private volatile MediaStatus mMediaStatus;

    public void setMediaCastManagerListener(OnMediaCastManagerListener listener) {
        this.mediaCastManagerListener = listener;
        // Each call registers a fresh MediaListener with the service, even when listener is null
        // as it is from destroy; until the first call, this class has registered no MediaListener.
        mService.init(new MediaListener());
    }

    public MediaCastManager() {
        mService = new MediaControlProtocolService();
        mMediaStatus = MediaStatus.IDLE;
    }

    /**
     * 重播当前媒体
     */
    public void replay() {
        // There is nothing to replay until a valid request has stored mMediaInfo.
        if (mMediaInfo == null) {
            return;
        }
        requestMediaShow(mMediaInfo);
    }

    /**
     * 播放音视频，发送音视频播放指令并携带信息
     *
     * @param type  媒体类型 视频/音频
     * @param url   音频/视频路径
     * @param title 音频/视频标题
     */
    public void requestMediaShow(int type, Uri url, String title) {
        BaseFileInfo baseFileInfo = new BaseFileInfo(type, url, title);
        requestMediaShow(baseFileInfo);
    }

    /**
     * 播放音视频，发送音视频播放指令并携带信息
     *
     * @param fileInfo 媒体文件信息
     */
    public void requestMediaShow(BaseFileInfo fileInfo) {
        // A missing info object, Uri or name fails at once through the app listener and leaves the
        // previously stored mMediaInfo in place.
        if (fileInfo == null || fileInfo.getUri() == null || TextUtils.isEmpty(fileInfo.getName())) {
            if (mediaCastManagerListener != null) {
                mediaCastManagerListener.onMediaFail();
            }
            return;
        }
        this.mMediaInfo = fileInfo;
        mService.requestMediaShow(fileInfo);
    }

    /**
     * 结束播放，发退出指令，停止http服务并重置进度
     */
    public void exitMediaShow() {
        // Local state goes IDLE before the exit command is sent, so onMediaPlayTime drops any time
        // reports that arrive afterwards.
        mMediaStatus = MediaStatus.IDLE;
        RLog.d(TAG, "exitMediaShow");
        mService.sendExitMediaCommand();
        HttpServerManager.getInstance().stopServer();
        resetPrecess();
    }

    /**
     * 进度条拖动倍数
     *
     * @param multiple 拖动倍数
     */
    public void sendMediaProgress(double multiple) {
        // Clamps to [0, 1] before scaling: with a duration of 120000, 0.25 gives a target of 30000
        // and 1.7 gives 120000. It needs mMediaInfo from an earlier requestMediaShow.
        multiple = Math.max(0, Math.min(1, multiple));
        mSeekProgress = (int) (getMediaInfo().getDuration() * multiple);
        RLog.d(TAG, "sendMediaProgress" + multiple);
        mService.sendMediaProgressCommand(multiple);
    }

    /**
     * 暂停播放
     */
    public void sendPausePlay() {
        // Status is set here as the command goes out; the receiver's onMediaPause and onMediaPlay
        // replies set it again.
        mMediaStatus = MediaStatus.PAUSE;
        mService.sendMediaPauseCommand();
    }

    /**
     * 开始播放
     */
    public void sendStartPlay() {
        mMediaStatus = MediaStatus.PLAYING;
        mService.sendMediaStartCommand();
    }

    /**
     * 增加音量
     */
    public void sendAddSound() {
        sendVolumeChange(SET_VOLUME_UP);
    }

    /**
     * 减小音量
     */
    public void sendMinusSound() {
        sendVolumeChange(SET_VOLUME_DOWN);
    }

    /**
     * 当前是否有音视频在播放
     *
     * @return true:播放
     */
    public boolean isPlaying() {
        // Paused media still counts as active, so this returns true for both PAUSE and PLAYING.
        return mMediaStatus == MediaStatus.PAUSE || mMediaStatus == MediaStatus.PLAYING;
    }

    /**
     * 当前媒体状态
     *
     * @return 播放器状态
     */
    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public BaseFileInfo getMediaInfo() {
        return mMediaInfo;
    }

    private void resetPrecess() {
        mSeekProgress = -1;
        mCurrentProgress = 0;
    }

    private void saveProcessAndCallback(int time) {
        mCurrentProgress = time;
        // Accepting a report ends any pending seek, so later reports pass straight through.
        mSeekProgress = -1;
        if (mediaCastManagerListener != null) {
            mediaCastManagerListener.onMediaPlayTime(time);
        }
    }

    private void sendVolumeChange(int stepSize) {
        mService.sendChangeVolumeCommand(stepSize);
    }

    @Override
    public void destroy() {
        mMediaStatus = MediaStatus.IDLE;
        // Clears the app listener; that call also re-initializes the service with a new
        // MediaListener.
        setMediaCastManagerListener(null);
    }

    private class MediaListener implements MediaControl.Listener {
        @Override
        public void onMediaSuccess() {
            RLog.d(TAG, "Media onMediaSuccess");
            SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
            // Start is sent as soon as the receiver accepts the request, and this also marks the
            // status PLAYING.
            sendStartPlay();
            if (sessionAuditManager.isSessionAuditOn()) {
                // With session audit on, the session is locked here and released in
                // onExitMediaByServer.
                boolean lock = sessionAuditManager.lock();
                RLog.d(TAG, "session audit do lock " + lock);
            }
        }

        @Override
        public void onMediaFail() {
            RLog.d(TAG, "Media onMediaFail");
            mediaFail();
        }

        @Override
        public void onOutOfRange(int errorCode) {
            RLog.e(TAG, "Media onOutOfRange:" + errorCode);
            mMediaStatus = MediaStatus.IDLE;
            resetPrecess();
            if (mediaCastManagerListener != null) {
                mediaCastManagerListener.onOutOfRange();
            }
        }


        @Override
        public void onMediaPlayTime(int playTime) {
            // Negative times, reports after IDLE or END, and reports with no app listener are
            // ignored without touching progress.
            if (playTime < 0) {
                return;
            }
            if (mMediaStatus == MediaStatus.IDLE || mMediaStatus == MediaStatus.END) {
                return;
            }
            if (mediaCastManagerListener == null) {
                return;
            }
            // While a seek is pending, reports still reflect the old position until the receiver
            // catches up, so only reports past the target are accepted. Forward seeks, and seeks
            // to where it stands, accept any later time. Backward seeks also require being within
            // 2000 of the target: with current 60000 and target 30000, 31500 is accepted and 59000
            // is dropped.
            if (mSeekProgress < 0) {
                saveProcessAndCallback(playTime);
            } else {
                if (mSeekProgress > mCurrentProgress) {
                    RLog.d(TAG, "onMediaPlayTime,it is fast forward now");
                } else {
                    RLog.d(TAG, "onMediaPlayTime,it is fast reverse now");
                }
                if (mSeekProgress >= mCurrentProgress) {
                    if (playTime > mSeekProgress) {
                        saveProcessAndCallback(playTime);
                    }
                } else if (mSeekProgress < mCurrentProgress) {
                    //不能框住所有情况（大范围和小范围回退、快进），但是可以框住大部分
                    if (playTime > mSeekProgress && playTime - mSeekProgress < 2 * 1000) {
                        saveProcessAndCallback(playTime);
                    }
                }
            }

        }

        @Override
        public void onMediaPlay() {
            RLog.d(TAG, "Media onMediaPlay:");
            // A play report while the file server is down leaves the status IDLE and tells the app
            // nothing.
            if (!HttpServerManager.getInstance().isServerAlive()) {
                mMediaStatus = MediaStatus.IDLE;
                return;
            }
            mMediaStatus = MediaStatus.PLAYING;
            if (mediaCastManagerListener != null) {
                mediaCastManagerListener.onMediaPlay();
            }
        }


        @Override
        public void onMediaPause() {
            RLog.d(TAG, "Media onMediaPause");
            mMediaStatus = MediaStatus.PAUSE;
            if (mediaCastManagerListener != null) {
                mediaCastManagerListener.onMediaPause();
            }
        }


        @Override
        public void onExitMediaByServer(int reason) {
            RLog.w(TAG, "Media onExitMediaByServer");
            // END, like IDLE, makes onMediaPlayTime drop later reports.
            mMediaStatus = MediaStatus.END;
            HttpServerManager.getInstance().stopServer();
            resetPrecess();
            if (mediaCastManagerListener != null) {
                // Reason 0 maps to EXIT_REASON_END and 1 to EXIT_REASON_INTERRUPT; any other code
                // sends no onExit.
                switch (reason) {
                    case 0:
                        mediaCastManagerListener.onExit(MediaExitReason.EXIT_REASON_END);
                        break;
                    case 1:
                        mediaCastManagerListener.onExit(MediaExitReason.EXIT_REASON_INTERRUPT);
                        break;
                    default:
                        break;
                }
            }
            SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
            // The audit unlock runs whether or not an app listener is set.
            if (sessionAuditManager.isSessionAuditOn()) {
                sessionAuditManager.unlock();
            }
        }
        @Override
        public void onRequestDenied() {
            if (mediaCastManagerListener != null) {
                mediaCastManagerListener.onRequestDenied();
            }
        }

        @Override
        public void onLocked(boolean isLocked) {
            // Losing the lock while media is still active turns session audit off and reports the
            // error; an unlock while idle is ignored.
            if (!isLocked&&isPlaying()) {
                SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
                sessionAuditManager.setSessionAuditStatus(false);
                if (mediaCastManagerListener != null) {
                    mediaCastManagerListener.onSessionAuditError();
                }
            }
        }
    }

    /**
     * Shared failure path: resets the status to IDLE, clears the seek target and progress, then
     * notifies the app.
     */
    private void mediaFail() {
        mMediaStatus = MediaStatus.IDLE;
        resetPrecess();
        if (mediaCastManagerListener != null) {
            mediaCastManagerListener.onMediaFail();
        }
    }

    /**
     * Callbacks the app receives through MediaListener; requestMediaShow also fires onMediaFail
     * directly on invalid input.
     */
    public interface OnMediaCastManagerListener {
        /**
         * 媒体播放
         */
        void onMediaPlay();

        /**
         * 媒体暂停
         */
        void onMediaPause();


        /**
         * @param playTime 播放时间
         *                 音视频播放进度通知
         */
        void onMediaPlayTime(int playTime);

        /**
         * 媒体播放失败
         */
        void onMediaFail();

        /**
         * 退出音视频
         *
         */
        void onExit(MediaExitReason reason);
        /**
         * 申请音视频被拒绝
         */
        void onRequestDenied();

        /**
         * 云镜被中断
         */
        void onOutOfRange();

        /**
         * 会话审计异常
         */
        void onSessionAuditError();
    }
}
