package com.evrebex.maxhub.screensharesdk.fileshare.model;

import com.evrebex.maxhub.crcp.transfer.receiver.FileInfo;

/**
 * Desc : 接收端文件信息封装
 */
public class FileInfoWrapper {

    private final FileInfo mFileInfo;

    public FileInfoWrapper(FileInfo fileInfo) {
        mFileInfo = fileInfo;
    }

    /**
     * The sender's path of the file, which accept and cancel take back.
     */
    public String getFilepath() {
        return mFileInfo.getFilePath();
    }
}
