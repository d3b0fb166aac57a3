/*
 * Drives photo casting over the photo-browse protocol: show requests and scale commands go to the
 * protocol service, and its callbacks arrive in PhotoListener, which moves mMediaStatus between
 * IDLE and PLAYING. When session audit is on, the step from IDLE to PLAYING takes the audit lock
 * and every return to IDLE releases it, so each lock is paired with one unlock. Callbacks are
 * relayed to the optional listener. exitPhotoBrowse ends the session and stops the HTTP server,
 * and destroy also clears the cache directory.
 */
package com.evrebex.maxhub.screensharesdk.photo;

import com.evrebex.maxhub.mobile.protocol.base.PhotoBrowse;
import com.evrebex.maxhub.mobile.protocol.newprotocol.photo.PhotoBrowseProtocolService;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.common.photocompress.Luban;
import com.evrebex.maxhub.screensharesdk.common.utils.FileUtils;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;
import com.evrebex.maxhub.screensharesdk.media.MediaStatus;

import java.io.File;

public class PhotoCastManager implements IManager {
    private static final String TAG = "PhotoCastManager";
    /**
     * Computed once when the class loads: a mirror directory beside the app's files directory,
     * under its parent. The ScreenShare context must therefore exist before this class is first
     * used.
     */
    public static final String CACHE_PATH = ScreenShare.getInstance().getContext().getFilesDir().getParent()
            + File.separator + "mirror";

    private OnPhotoCastManagerListener mOnPhotoCastManagerListener;
    /**
     * Volatile so a status written from protocol callbacks is seen by callers of isPlaying and
     * getMediaStatus on other threads.
     */
    private volatile MediaStatus mMediaStatus = MediaStatus.IDLE;
    private PhotoBrowseProtocolService mService;

    public interface OnPhotoCastManagerListener {
        void onPhotoSuccess();

        void onPhotoFail();

        void onOutOfRange(int index);

        void onScale(double centerX, double centerY, double scale);

        void onRequestDenied();

        void onExit();

        void onSessionAuditError();
    }

    public PhotoCastManager() {
        mService = new PhotoBrowseProtocolService();
        // The service receives the status value current at construction, which is IDLE; later
        // reassignments of the field do not reach it through this argument.
        mService.init(new PhotoListener(), mMediaStatus);
    }

    public void setOnPhotoCastManagerListener(OnPhotoCastManagerListener listener) {
        mOnPhotoCastManagerListener = listener;
    }

    public void requestPhotoShow(BaseFileInfo fileInfo) {
        mService.requestShowPhoto(fileInfo);
    }

    public void requestPhotoScaleChange(double centerX, double centerY, double scale) {
        mService.sendPhotoScaleCommand(centerX, centerY, scale);
    }

    /**
     * 退出图片放大，关闭服务
     */
    public void exitPhotoBrowse() {
        RLog.d(TAG, "exitPhotoBrowse");
        Luban.destroy();
        SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
        // The status is checked before it is reset, so the unlock happens only if a session had
        // reached PLAYING; resetting first would leave the lock held.
        if (mMediaStatus != MediaStatus.IDLE && sessionAuditManager.isSessionAuditOn()) {
            boolean unlockSucc = sessionAuditManager.unlock();
            RLog.d(TAG, "session audit do unlock "+unlockSucc);
        }
        mMediaStatus = MediaStatus.IDLE;
        mService.sendExitPhotoCommand();
        //  停止HttpServer
        HttpServerManager.getInstance().stopServer();
    }

    public boolean isPlaying() {
        return mMediaStatus == MediaStatus.PLAYING;
    }


    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }


    /**
     * Static, so the cache can be cleared without an instance; it does nothing when the directory
     * is absent.
     */
    public static void deleteCache() {
        String dirPath = CACHE_PATH;
        if (FileUtils.isFileExists(dirPath)) {
            boolean delRes = FileUtils.deleteAllInDir(dirPath);
            RLog.d(TAG, "delete files : " + delRes);
        }
    }

    @Override
    public void destroy() {
        // The listener is cleared first, so protocol callbacks that arrive during or after the
        // exit are not relayed.
        mOnPhotoCastManagerListener = null;
        exitPhotoBrowse();
        deleteCache();
    }

    /**
     * 图片浏览协议的消息监听
     */
    private class PhotoListener implements PhotoBrowse.Listener {

        @Override
        public void onPhotoSuccess() {
            RLog.d(TAG, "Photo onPhotoSuccess");
            SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();

            // The lock is taken only on the step from IDLE, so a repeated success while already
            // PLAYING does not lock a second time. The status is set before lock() so that
            // isPlaying() is already true while it runs.
            if (mMediaStatus == MediaStatus.IDLE && sessionAuditManager.isSessionAuditOn()) {
                mMediaStatus = MediaStatus.PLAYING;
                boolean lockSucc = sessionAuditManager.lock();
               RLog.d(TAG,"session audit do lock " +lockSucc);
            }
            // Without session audit, the status still becomes PLAYING here.
            mMediaStatus = MediaStatus.PLAYING;
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onPhotoSuccess();
            }
        }

        @Override
        public void onPhotoFail() {
            RLog.d(TAG, "Photo onPhotoFail");
            // Failure, out-of-range and server exit all drop back to IDLE and free the lock that
            // the move to PLAYING took.
            toIdle();
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onPhotoFail();
            }
        }

        @Override
        public void onOutOfRange(int totalCount) {
            RLog.d(TAG, "Photo onOutOfRange:" + totalCount);
            toIdle();
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onOutOfRange(totalCount);
            }
        }

        @Override
        public void onScale(double centerX, double centerY, double scale) {
            // Only relayed; the status does not change.
            RLog.d(TAG, "Photo onScale");
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onScale(centerX, centerY, scale);
            }
        }

        @Override
        public void onExitPhotoByServer() {
            RLog.d(TAG, "Photo onExitPhotoByServer");
            toIdle();
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onExit();
            }
        }

        @Override
        public void onRequestDenied() {
            // A denied request leaves the status and the audit lock unchanged.
            if (mOnPhotoCastManagerListener != null) {
                mOnPhotoCastManagerListener.onRequestDenied();
            }
        }

        private void toIdle() {
            SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
            // Unlocks only when leaving a non-IDLE state with audit on, so repeated failure or
            // exit callbacks release the lock once.
            if (mMediaStatus != MediaStatus.IDLE && sessionAuditManager.isSessionAuditOn()) {
                boolean unlockSucc = sessionAuditManager.unlock();
                RLog.d(TAG, "session audit do unlock " + unlockSucc);
            }
            mMediaStatus = MediaStatus.IDLE;
        }

        @Override
        public void onLocked(boolean isSuccess) {
            // A failed lock is acted on only during playback: session audit is switched off and
            // the listener is told, while the status stays PLAYING.
            if (!isSuccess && isPlaying()) {
                ScreenShare.getInstance().getSessionAuditManager().setSessionAuditStatus(false);
                if (mOnPhotoCastManagerListener != null) {
                    mOnPhotoCastManagerListener.onSessionAuditError();
                }
            }
        }
    }
}
