/*
 * Shares a media file from this device to a receiver. requestMediaShow has the local HTTP server
 * serve the file. When session audit is supported, it then waits for share approval before sending
 * the show command with this device's Wi-Fi address, port and file URL. Playback events from the
 * CRCP media sender, and lock and denial events from session audit, are passed on to the one
 * MediaControl.Listener given to init. The other send methods each log and forward a single
 * playback command to the sender.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.control;

import com.evrebex.maxhub.crcp.media.sender.MediaPlaySenderListener;
import com.evrebex.maxhub.mobile.protocol.base.MediaControl;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;

/**
 * 媒体控制协议服务
 *
 */
public class MediaControlProtocolService {

    private static final String TAG = "MediaControlProtocolService";
    /**
     * File waiting for share approval, set only on the session-audit path and sent again by
     * onRequestAllowed. It is not cleared after sending, so each later approval resends the most
     * recently requested file.
     */
    private BaseFileInfo mCurrentShowFileInfo;
    /**
     * The only upstream receiver of the relayed events. It stays null until init, and every relay
     * checks it before calling.
     */
    private MediaControl.Listener mListener;
    /**
     * Passes sender callbacks on to mListener; init registers it with the CRCP media sender.
     */
    private MediaPlaySenderListener mOnMediaPlayListener = new MediaPlaySenderListener() {
        @Override
        public void onMediaSuccess() {
            RLog.d(TAG, "Media onMediaSuccess");
            if (mListener != null) {
                mListener.onMediaSuccess();
            }
        }

        @Override
        public void onMediaFail() {
            RLog.d(TAG, "Media onMediaFail");
            if (mListener != null) {
                mListener.onMediaFail();
            }
        }

        @Override
        public void onOutOfRange(int reason) {
            RLog.e(TAG, "Media onOutOfRange:" + reason);
            if (mListener != null) {
                mListener.onOutOfRange(reason);
            }
        }

        @Override
        public void onMediaPlayTime(int playTime) {
            // Negative play times are dropped and never reach the listener, so it only sees values
            // of zero or more.
            if (playTime < 0) {
                return;
            }

            if (mListener != null) {
                mListener.onMediaPlayTime(playTime);
            }
        }

        @Override
        public void onMediaPlay() {
            RLog.d(TAG, "Media onMediaPlay:");
            if (mListener != null) {
                mListener.onMediaPlay();
            }
        }

        @Override
        public void onMediaPause() {
            RLog.d(TAG, "Media onMediaPause");
            if (mListener != null) {
                mListener.onMediaPause();
            }
        }

        @Override
        public void onExitMediaByServer(int reason) {
            RLog.w(TAG, "Media onExitMediaByServer");
            if (mListener != null) {
                mListener.onExitMediaByServer(reason);
            }
        }
    };

    private SessionAudit.Listener mSessionAuditListener = new SessionAudit.Listener() {
        @Override
        public void onLocked(boolean byClient) {
            RLog.d(TAG, "session audit onLocked :" + byClient);
            if (mListener != null) {
                mListener.onLocked(byClient);
            }
        }

        // Unlock is only logged; the listener is not told about it.
        @Override
        public void onUnlocked(boolean locked) {
            RLog.d(TAG, "session audit onUnlocked :" + locked);
        }

        @Override
        public void onRequestAllowed() {
            RLog.d(TAG, "apply to share is allowed");

            // The approval carries no file, so the file stored by requestMediaShow is sent; if
            // none is stored, the approval does nothing.
            if (mCurrentShowFileInfo != null){
                sendMediaShowCommand(mCurrentShowFileInfo);
            }
        }

        @Override
        public void onRequestDenied() {
            RLog.d(TAG, "apply to share is rejected");
            if (mListener != null) {
                mListener.onRequestDenied();
            }
        }
    };

    /**
     * Stores the listener and registers the relay with the CRCP media sender; calling it again
     * replaces the stored listener.
     */
    public void init(MediaControl.Listener listener){
        mListener =  listener;
        CrcpManager.getInstance().getMediaPlaySender().setListener(mOnMediaPlayListener);
    }

    public void requestMediaShow(BaseFileInfo baseFileInfo){
        HttpServerManager httpServerManager = HttpServerManager.getInstance();
        // Locking the shared HTTP server manager keeps the alive check, start and bind steps from
        // interleaving with other code that locks the same object.
        synchronized (httpServerManager) {
            try {
                if (!httpServerManager.isServerAlive()) {
                    httpServerManager.startServer();
                }
                // The file is bound so the server can serve it before the receiver is given its
                // URL.
                httpServerManager.bindPlayObject(baseFileInfo);
                SessionAuditManager sessionAuditManager = ScreenShare.getInstance().getSessionAuditManager();
                // With session audit, the show command waits for onRequestAllowed; without it, the
                // command is sent at once.
                if (sessionAuditManager.supportSessionAudit()) {
                    sessionAuditManager.setListener(mSessionAuditListener);
                    sessionAuditManager.applyForShare();
                    mCurrentShowFileInfo = baseFileInfo;
                } else {
                    sendMediaShowCommand(baseFileInfo);
                }
            } catch (Exception e) {
                // Any failure while starting the server, binding or applying for share is reported
                // to the listener as onMediaFail.
                e.printStackTrace();
                RLog.e(TAG, "requestPhotoShow error" + e.getMessage());
                if (mListener != null) {
                    mListener.onMediaFail();
                }
            }
        }
    }

    public void sendMediaShowCommand(String ip, int port, String url, String entryName, int fileType) {
        RLog.d(TAG, "sendMediaShowCommand ip:" + ip + "/port:" + port + "/uri:" + url + "/name:" + entryName + "/type:" + fileType);
        CrcpManager.getInstance().getMediaPlaySender().sendMediaShowCommand(ip, port, url, entryName, fileType);
    }

    private void sendMediaShowCommand(BaseFileInfo fileInfo) {
        String ip = NetworkUtil.getWifiIpString();
        int port = HttpServerManager.getInstance().getListeningPort();
        sendMediaShowCommand(ip , port , fileInfo.getUri().toString() + "/file_name=" + fileInfo.getName(),
                fileInfo.getName() , fileInfo.getFileType());
    }

    public void sendChangeVolumeCommand(int volume){
        RLog.d(TAG, "sendChangeVolumeCommand: " + volume);
        CrcpManager.getInstance().getMediaPlaySender().sendChangeVolumeCommand(volume);
    }

    public void sendMediaStartCommand() {
        RLog.d(TAG, "sendMediaStartCommand");
        CrcpManager.getInstance().getMediaPlaySender().sendMediaStartCommand();
    }

    public void sendMediaPauseCommand() {
        RLog.d(TAG, "sendMediaPauseCommand");
        CrcpManager.getInstance().getMediaPlaySender().sendMediaPauseCommand();
    }

    /**
     * The ratio is forwarded unchanged; no range check is made here.
     */
    public void sendMediaProgressCommand(double ratio) {
        RLog.d(TAG, "sendMediaProgressCommand" + ratio);
        CrcpManager.getInstance().getMediaPlaySender().sendMediaProgressCommand(ratio);
    }

    public void sendExitMediaCommand() {
        RLog.d(TAG, "sendExitMediaShowCommand");
        CrcpManager.getInstance().getMediaPlaySender().sendExitMediaCommand();
    }
}
