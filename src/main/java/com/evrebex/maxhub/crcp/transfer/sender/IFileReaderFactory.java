package com.evrebex.maxhub.crcp.transfer.sender;

/**
 * Handed to FileTransferSender. The native side asks it for a reader of each path given to
 * sendFiles.
 */
public interface IFileReaderFactory {

    IFileReader createFileReader(String filePath);
}
