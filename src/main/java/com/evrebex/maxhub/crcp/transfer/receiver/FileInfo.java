package com.evrebex.maxhub.crcp.transfer.receiver;

/**
 * One file offered by the sending side, built by the native side for onAcceptRequest. The path is
 * the sender's name for the file; FileTransferReceiver.accept and cancel take it back.
 */
public class FileInfo {

    private final String mFilePath;

    public FileInfo(String filePath) {
        mFilePath = filePath;
    }

    public String getFilePath() {
        return mFilePath;
    }
}
