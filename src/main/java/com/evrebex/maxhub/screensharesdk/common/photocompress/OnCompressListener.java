package com.evrebex.maxhub.screensharesdk.common.photocompress;

import java.io.File;

/**
 * 压缩过程回调, all called on the main thread.
 */
public interface OnCompressListener {

    /**
     * 开始压缩
     */
    void onStart();

    /**
     * 压缩完成
     *
     * @param file 压缩后的文件; when the filter declined compression it is the source path
     *             itself, which need not exist as a file
     */
    void onSuccess(File file);

    /**
     * 压缩失败
     */
    void onError(Throwable e);
}
