package com.evrebex.maxhub.crcp.transfer.sender;

/**
 * Events of FileTransferSender. sessionId names the receiving session and filePath the file as it
 * was given to sendFiles.
 */
public interface IFileTransferSenderListener {

    /**
     * files are the paths the receiver accepted; none means it refused.
     */
    void onAcceptConfirmed(String sessionId, String[] files);

    /**
     * progress runs from 0 to 1.
     */
    void onProgressUpdated(String sessionId, String filePath, double progress);

    void onStateChanged(String sessionId, String filePath, int stateCode);

    /**
     * errorCode is one of ErrorCode's FILE_TRANSFER_ codes.
     */
    void onError(String sessionId, String filePath, int errorCode);

    void onStarted(String sessionId);

    void onFinished(String sessionId);
}
