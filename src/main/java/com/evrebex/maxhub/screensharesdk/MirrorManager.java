/*
 * Holds the mirror status and listener fan-out shared by concrete mirror managers, which supply
 * isMirroring and create mService. startMirror resets the status to IDLE, hands an inner
 * Mirror.Listener to the protocol service and reclaims the DataSource callback slot before
 * starting. That inner listener then moves mStatus to PREPARE_MIRROR, FAIL or SERVER_EXIT and
 * relays each result to every registered Listener. A successful mirror takes the session-audit
 * lock when audit is on, and stopMirror releases it. stopMirror also notifies onExit and puts both
 * this status and the ScreenShare status back to idle and connected. The DataSource encode and
 * statistics callbacks drive the float window.
 */
package com.evrebex.maxhub.screensharesdk;

import android.text.TextUtils;

import com.evrebex.maxhub.mobile.protocol.base.Mirror;
import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.MirrorProtocolService;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataControlerListener;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.common.utils.ListenerHandler;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.mirror.FloatWindow;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorService;
import com.evrebex.maxhub.screensharesdk.status.ConnectStatus;
import com.evrebex.maxhub.screensharesdk.status.MirrorStatus;

import java.util.List;

public abstract class MirrorManager implements DataControlerListener, IManager {

    private static final String TAG = "MirrorManager";

    /**
     * Every notification loop below iterates this handler's listeners, so each registered Listener
     * receives each event.
     */
    private ListenerHandler<Listener> mListenerHandler = new ListenerHandler<>();
    /**
     * Shown when encoding starts and dismissed when it stops; its fps, speed and delay texts come
     * from onViewBoardData.
     */
    private FloatWindow mFloatWindow = new FloatWindow();

    /**
     * Created lazily on the first startMirror that has a service, then reused, so later starts
     * re-initialise the service with the same object.
     */
    private MirrorListener mMirrorListener = null;

    /**
     * Subclasses write this too; ScreenMirrorManager sets SCREEN_MIRRORING on success and on
     * resolution changes.
     */
    protected MirrorStatus mStatus = MirrorStatus.IDLE;
    /**
     * Left null here; a subclass must create it before startMirror, otherwise a start only logs.
     */
    protected MirrorProtocolService mService;

    public abstract boolean isMirroring();

    public boolean isPrepareMirror() {
        return mStatus == MirrorStatus.PREPARE_MIRROR;
    }
    /**
     * add a mirror Listener
     * @param listener
     */
    public void addListener(Listener listener) {
        mListenerHandler.addListener(listener);
    }

    /**
     * remove a mirror Listener
     * @param listener
     */
    public void removeListener(Listener listener) {
        mListenerHandler.removeListener(listener);
    }

    public void removeAllListener() {
        mListenerHandler.removeAllListeners();
    }

    /**
     * start mirror,default mirrorType {@link MirrorType#TYPE_JOIN};
     */
    public void startMirror() {
        startMirror(MirrorType.TYPE_JOIN);
    }

    /**
     * start mirror with the given mirrorType
     * @param mirrorType mirrorType
     */
    public void startMirror(MirrorType mirrorType) {
        // The status is reset before the null check, so even a start without a service leaves the
        // manager IDLE.
        mStatus = MirrorStatus.IDLE;
        if (null != mService) {
            RLog.d(TAG, "startMirror, type:  " + mirrorType);

            if (null == mMirrorListener) {
                mMirrorListener = new MirrorListener();
            }
            // The inner listener is given to the service before the start call, so status changes
            // come back through MirrorListener.
            mService.init(mMirrorListener);
            // DataSource has one listener slot, which the other mirror manager may have taken since
            // this service was made: the mirror being started takes it back.
            DataSource.getInstance().setDataControllerListener(this);
            mService.startMirror(mListenerHandler, mirrorType);
        } else {
            RLog.d(TAG, "startMirror MirrorProtocolService is null");
        }
    }
    /**
     * 镜像配置修改后调用更新，目前可以修改但不生效的状态：投影静音 {@link ScreenShare#setMirrorMute(boolean)}
     */
    public void applyMirrorChange() {
        // Acts only while mirroring: a mute flag that is on is cleared, then MirrorService is
        // started again with the current context.
        if (isMirroring()) {
            if (ScreenShare.getInstance().IsMirrorMute()) {
                ScreenShare.getInstance().setMirrorMute(false);
            }
            MirrorService.startMe(ScreenShare.getInstance().getContext());
        }
    }
    /**
     * 保持投影分辨率的宽高比例
     *
     * @param enable 是否开启
     */
    public void keepAspectRatio(boolean enable) {
        mService.keepAspectRatio(enable);
    }

    /**
     * 停止镜像
     */
    public void stopMirror() {
        SessionAuditManager sessionAuditManager =
                ScreenShare.getInstance().getSessionAuditManager();
        RLog.d(TAG, "stopMirror");
        // The unlock runs only when audit is on, pairing with the lock in mirrorSuccess; its
        // result is only logged.
        if (sessionAuditManager.isSessionAuditOn()) {
            boolean unlock = sessionAuditManager.unlock();
            RLog.i(TAG, "session audit do unlock " + unlock);
        }

        // Listeners hear onExit before the service is stopped, whatever the current status.
        for (Listener listener : getListener()) {
            listener.onExit();
        }

        if (mService != null) {
            mService.stopMirror();
        }
        // The native side reports onTeardown only when the board ends the mirror, so a stop resets
        // both statuses here.
        if (isMirroring() || isPrepareMirror()) {
            // A FAIL or SERVER_EXIT status is left untouched by this branch; the global status
            // drops to CONNECTED only while the connection is still up.
            mStatus = MirrorStatus.IDLE;
            if (ScreenShare.getInstance().isConnected()) {
                ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTED);
            }
        }
    }

    /**
     * destroy mirror
     */
    public void destroyMirror() {
        // Here this only logs; ScreenMirrorManager.destroyScreenMirror releases MirrorHelper
        // before calling it.
        RLog.d(TAG, "destroyMirror");
    }

    public Resolution getRecorderRes() {
        return MirrorHelper.getInstance().getRecorderRes();
    }

    private void onSuccessNotify() {
        for (Listener listener : getListener()) {
            listener.onSuccess();
        }
    }

    /**
     * The lock is requested before listeners hear onSuccess, and only when audit is on.
     */
    protected void mirrorSuccess() {
        SessionAuditManager sessionAuditManager =
                ScreenShare.getInstance().getSessionAuditManager();
        if (sessionAuditManager.isSessionAuditOn()) {
            boolean lock = sessionAuditManager.lock();
            RLog.i(TAG, "session audit do lock " + lock);
        }

        onSuccessNotify();
    }

    @Override
    public void onMirrorStartEncode() {
        if (mFloatWindow != null) {
            mFloatWindow.show(ScreenShare.getInstance().getContext());
        }
    }

    @Override
    public void onMirrorStopEncode() {
        if (mFloatWindow != null) {
            mFloatWindow.dismiss();
        }
    }

    @Override
    public void onViewBoardData(ViewBoardData data) {
        // Each statistic is set only when non-empty, so a partial update keeps the last shown
        // values of the others.
        if (mFloatWindow != null) {
            String fps = data.getFps();
            String speed = data.getSpeed();
            String delay = data.getDelay();
            if (!TextUtils.isEmpty(fps)) {
                mFloatWindow.setFps(fps);
            }
            if (!TextUtils.isEmpty(speed)) {
                mFloatWindow.setSpeed(speed);
            }
            if (!TextUtils.isEmpty(delay)) {
                mFloatWindow.setDelay(delay);
            }
        }
    }


    private List<Listener> getListener() {
        return mListenerHandler.getListeners();
    }

    @Override
    public void destroy() {
        // Resets only the status; listeners and the float window are untouched.
        mStatus = MirrorStatus.IDLE;
    }

    public MirrorStatus getMirrorStatus() {
        return mStatus;
    }

    /**
     * TYPE_JOIN is the type used by the no-argument startMirror and by ScreenMirrorManager's
     * shorter startScreenMirror.
     */
    public enum MirrorType {
        TYPE_JOIN,TYPE_OCCUPY;
    }
    
    public interface Listener {
        void onExit();
        void onSuccess();
        void onRequestDenied();
        void onMirrorExitByServer();
        void onSessionAuditError();
        /**
         * 旧的投影失败回调
         * @Deprecated {@link #onError(String, int)}
         * 
         */
        @Deprecated
        default void onError() {}
        /**
         * 投影失败回调
         * @param errorMessage error message
         * @param errorCode error code
         */
        default void onError(String errorMessage, int errorCode) {}


        /**
         * 废弃
         * @Deprecated
         */
        @Deprecated
        default void onOutOfRange() {}
        /**
         * 废弃，使用 {@link #onError(String, int)} 
         * @Deprecated
         */
        @Deprecated
        default void onNotifyTcpInfo(int type) {}
    }

    private class MirrorListener implements Mirror.Listener {

        @Override
        public void onStart() {
            // PREPARE_MIRROR is what isPrepareMirror reports, and stopMirror treats it like
            // mirroring when resetting statuses.
            mStatus = MirrorStatus.PREPARE_MIRROR;
        }

        /**
         * 投影成功后回调
         */
        @Override
        public void onMirrorSuccess() {
            RLog.i(TAG, "onMirrorSuccess ");
            mirrorSuccess();
        }

        @Override
        public void onMirrorFail(String message, int code) {
            RLog.i(TAG, "onError: " + message + " " + code);
            // On failure this manager goes to FAIL and ScreenShare goes to CONNECTED; each
            // listener then receives the deprecated onError and the current one, in that order.
            mStatus = MirrorStatus.FAIL;
            ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTED);
            for (Listener listener : getListener()) {
                listener.onError();
                listener.onError(message, code);
            }
        }

        @Override
        public void onMirrorExitByServer() {

            RLog.i(TAG, "onMirrorExitByServer ");

            ConnectStatus status = ScreenShare.getInstance().getConnectManager().getConnectStatus();

            // The statuses change only when the connection manager is not IDLE, so after a full
            // disconnect mStatus keeps its value; listeners are notified either way.
            if (status != ConnectStatus.IDLE) {
                ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTED);

                mStatus = MirrorStatus.SERVER_EXIT;
            }

            for (Listener listener : getListener()) {
                listener.onMirrorExitByServer();
            }

        }

        @Override
        public void onRequestDenied() {

            RLog.i(TAG, "apply to share is rejected");
            for (Listener listener : getListener()) {
                listener.onRequestDenied();
            }
        }

        @Override
        public void onLocked(boolean isOk) {
            RLog.i(TAG, "session audit onLocked :" + isOk);

            // A successful lock is only logged. A failed lock while mirroring turns audit off and
            // reports onSessionAuditError to each listener, and a failed lock outside mirroring is
            // ignored.
            if (!isOk) {
                if (isMirroring()) {
                    ScreenShare.getInstance()
                            .getSessionAuditManager()
                            .setSessionAuditStatus(false);

                    for (Listener listener : getListener()) {
                        listener.onSessionAuditError();
                    }
                }
            }
        }
    }
}
