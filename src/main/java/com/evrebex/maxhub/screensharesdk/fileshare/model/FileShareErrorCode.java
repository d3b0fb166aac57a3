package com.evrebex.maxhub.screensharesdk.fileshare.model;

import com.evrebex.maxhub.crcp.ErrorCode;

/**
 * Desc : 文件传输错误码
 */
public class FileShareErrorCode {

    /** 对端取消传输 */
    public static final int REMOTE_CANCELLED = ErrorCode.FILE_TRANSFER_REMOTE_CANCELLED;

}
