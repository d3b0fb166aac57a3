/*
 * Starts and stops screen mirroring over CRCP and relays the outcome to a Mirror.Listener.
 * startMirror either starts directly or, when the session audit manager supports audit, first
 * applies for permission and starts only on onRequestAllowed. Starting sets the share status to
 * PREPARE_MIRROR and tells the listener. It then obtains the CRCP MirrorSender, attaches a
 * callback and plays either to all sessions (multi-mirror config) or to the current one. Sender
 * errors put the status back to CONNECTED, while play and teardown events become success and
 * server-exit calls.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.mirror;

import com.evrebex.maxhub.crcp.video.sender.MirrorSender;
import com.evrebex.maxhub.crcp.video.sender.VideoSenderListener;
import com.evrebex.maxhub.mobile.protocol.base.Mirror;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataControlerListener;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource;
import com.evrebex.maxhub.screensharesdk.MirrorManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.ScreenShareStatus;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.common.utils.ListenerHandler;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;

public class MirrorProtocolService {

    private static final String TAG = "NewMirrorService";

    private MirrorSender mVideoSender;
    /**
     * Read by sendStartMirror to choose the play flag; TYPE_JOIN until startMirror sets it.
     */
    private MirrorManager.MirrorType mMirrorType = MirrorManager.MirrorType.TYPE_JOIN;
    /**
     * volatile so a write by init is visible to whichever thread runs the sender and audit
     * callbacks.
     */
    private volatile Mirror.Listener mListener;

    public MirrorProtocolService(DataControlerListener listener) {
        // The data-control listener goes to the DataSource singleton at construction and is not
        // kept here.
        DataSource.getInstance().setDataControllerListener(listener);
    }

    public void init(Mirror.Listener listener) {
        RLog.d(TAG, "init listener" + listener);
        mListener = listener;
    }

    public void stopMirror() {
        RLog.i(TAG, "stopMirror");
        // Null until a mirror has been started, so stopping before that does nothing.
        if (mVideoSender != null) {
            mVideoSender.teardown();
        }
    }


    public void keepAspectRatio(boolean keep) {
        RLog.i(TAG, "video sender keepAspectRatio ");
        if (mVideoSender != null) {
            mVideoSender.keepAspectRatio(keep);
        }
    }

    public void startMirror(ListenerHandler<MirrorManager.Listener> listener, MirrorManager.MirrorType mirrorType) {
        mMirrorType = mirrorType;
        SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
        // With audit support the start waits for mSessionAuditListener: onRequestAllowed calls
        // doStartMirror, while onRequestDenied only informs the listener.
        if (sessionAuditManager.supportSessionAudit()) {
            sessionAuditManager.setListener(mSessionAuditListener);
            sessionAuditManager.applyForShare();
        } else {
            doStartMirror();
        }
    }

    private void doStartMirror() {
        ScreenShare.getInstance().setStatus(ScreenShareStatus.PREPARE_MIRROR);
        // Without a listener nothing is played, though the status has already been set to
        // PREPARE_MIRROR.
        if (mListener != null) {
            mListener.onStart();
            if (ScreenShare.getInstance().getConfig().isEnableMultiMirror()) {
                sendStartMirror(true);
            } else {
                sendStartMirror(false);
            }
        } else {
            RLog.d(TAG, "doStartMirror(), mirror listener is null, not start mirror");
        }
    }

    private void sendStartMirror(boolean isMultiMirror) {
        RLog.d("NewMirrorService", "sendStartMirror, multi: " + isMultiMirror);
        // The sender is fetched from CrcpManager on each start and gets a fresh callback each
        // time.
        mVideoSender = CrcpManager.getInstance().getMirrorSender();
        mVideoSender.setListener(new VideoSenderListener() {
            @Override
            public void onError(String sessionId, int code) {
                RLog.i(TAG, "onError: " + sessionId + " " + code);
                // A failed mirror moves the status from PREPARE_MIRROR back to CONNECTED before
                // the listener hears of it.
                ScreenShare.getInstance().setStatus(ScreenShareStatus.CONNECTED);
                if (mListener != null) {
                    mListener.onMirrorFail(sessionId, code);
                }
            }

            @Override
            public void onPlay(String sessionId) {
                RLog.i(TAG, "onPlay: " + sessionId);
                if (mListener != null) {
                    mListener.onMirrorSuccess();
                }
            }

            @Override
            public void onPause(String sessionId) {
                RLog.i(TAG, "onPause: " + sessionId);
            }

            @Override
            public void onResume(String sessionId) {
                RLog.i(TAG, "onResume: " + sessionId);
            }

            @Override
            public void onTeardown(String sessionId) {
                RLog.i(TAG, "onTeardown: " + sessionId);
                if (mListener != null) {
                    mListener.onMirrorExitByServer();
                }
            }
        });
        RLog.i(TAG, "sendMirror,is Multi: " + isMultiMirror);
        if (isMultiMirror) {
            mVideoSender.enableMultiCast();
            // Multicast plays to every id CrcpManager reports, with flag 0 whatever the mirror
            // type.
            mVideoSender.play(CrcpManager.getInstance().getSessionIds(), 0);
        } else {
            int flag = 0;
            // Single-session play uses flag 1 for TYPE_OCCUPY and 0 for any other type.
            if (mMirrorType == MirrorManager.MirrorType.TYPE_OCCUPY) {
                flag = 1;
            }
            mVideoSender.play(CrcpManager.getInstance().getSessionId(), flag);
        }
    }

    /****************************************************** 投屏授权 ****************************************************/

    /**
     * 投屏授权监听器
     */
    private SessionAudit.Listener mSessionAuditListener = new SessionAudit.Listener() {

        @Override
        public void onRequestAllowed() {
            RLog.i(TAG, "apply to share is allowed");
            doStartMirror();
        }

        @Override
        public void onRequestDenied() {
            RLog.i(TAG, "apply to share is rejected");
            if (mListener != null) {
                mListener.onRequestDenied();
            }
        }

        @Override
        public void onLocked(boolean isAdministratorIdentity) {
            RLog.i(TAG, "session audit onLocked :" + isAdministratorIdentity);
            if (mListener != null) {
                mListener.onLocked(isAdministratorIdentity);
            }
        }

        @Override
        public void onUnlocked(boolean isAdministratorIdentity) {
            // Unlock is only logged; the listener is not told.
            RLog.i(TAG, "session audit onUnlocked :" + isAdministratorIdentity);
        }
    };

}
