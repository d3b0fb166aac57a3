package com.evrebex.maxhub.mobile.protocol.base;

import com.evrebex.maxhub.crcp.transfer.receiver.FileInfo;

public class FileTransferReceiver {
    /**
     * Callback interface; FileTransferReceiver itself declares no fields or methods, only this
     * nested type.
     */
    public interface Listener {
        void onAcceptRequest(String sessionId, FileInfo[] files);

        void onProgressUpdated(String sessionId, String filePath, double progress);

        void onStateChanged(String sessionId, String filePath, int state, String savePath);

        void onError(String sessionId, String filePath, int errorCode);

        void onStarted(String sessionId);

        void onFinished(String sessionId);
    }
}
