package com.evrebex.maxhub.crcp.transfer.sender;

import java.nio.ByteBuffer;

/**
 * Reads one file being sent, for the native side. Call open before size, eof and read, and close
 * when done.
 */
public interface IFileReader {

    void setFilePath(String filePath);

    String filePath();

    boolean open();

    void close();

    long size();

    boolean eof();

    /**
     * Reads at most bufferSize bytes into buffer and returns how many were read.
     */
    int read(ByteBuffer buffer, int bufferSize);
}
