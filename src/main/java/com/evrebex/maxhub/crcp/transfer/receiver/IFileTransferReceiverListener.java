package com.evrebex.maxhub.crcp.transfer.receiver;

/**
 * Events of FileTransferReceiver. sessionId names the sending session and filePath the file as the
 * sender named it.
 */
public interface IFileTransferReceiverListener {

    /**
     * The sender offers these files; answer with FileTransferReceiver.accept (an empty list
     * refuses) or cancel.
     */
    void onAcceptRequest(String sessionId, FileInfo[] files);

    /**
     * progress runs from 0 to 1.
     */
    void onProgressUpdated(String sessionId, String filePath, double progress);

    /**
     * state 3 means the file is saved, at savePath.
     */
    void onStateChanged(String sessionId, String filePath, int state, String savePath);

    /**
     * errorCode is one of ErrorCode's FILE_TRANSFER_ codes.
     */
    void onError(String sessionId, String filePath, int errorCode);

    void onStarted(String sessionId);

    void onFinished(String sessionId);
}
