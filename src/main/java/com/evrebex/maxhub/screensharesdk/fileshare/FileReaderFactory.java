package com.evrebex.maxhub.screensharesdk.fileshare;

import com.evrebex.maxhub.crcp.transfer.sender.IFileReader;
import com.evrebex.maxhub.crcp.transfer.sender.IFileReaderFactory;

/**
 * <p>
 * 文件说明: 文件读取工厂，为每个待发送的文件创建 UriFileReader
 */
public class FileReaderFactory implements IFileReaderFactory {

    /**
     * The path is in the sender's uri/fileName form, as FileTransferSenderManager builds it.
     */
    @Override
    public IFileReader createFileReader(String filePath) {
        return new UriFileReader(filePath);
    }
}
