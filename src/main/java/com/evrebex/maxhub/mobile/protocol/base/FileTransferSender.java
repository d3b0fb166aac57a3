package com.evrebex.maxhub.mobile.protocol.base;

public class FileTransferSender {
    /**
     * Callback interface; FileTransferSender itself declares no fields or methods, only this
     * nested type.
     */
    public interface Listener {
        void onAcceptConfirmed(String sessionId, String[] filePaths);

        void onProgressUpdated(String sessionId, String filePath, double progress);

        void onStateChanged(String sessionId, String filePath, int state);

        void onError(String sessionId, String filePath, int errorCode);

        void onFinished(String sessionId, boolean hasError);
    }
}
