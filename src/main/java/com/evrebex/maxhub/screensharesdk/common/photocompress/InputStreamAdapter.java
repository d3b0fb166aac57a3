package com.evrebex.maxhub.screensharesdk.common.photocompress;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 压缩源: 子类提供图片的输入流与路径(名称)
 * <p>
 * Luban opens the stream through open() each time it reads the source, so openInternal must
 * hand out a fresh stream on every call. getPath is what the filter and the rename listener see.
 */
public abstract class InputStreamAdapter {

    /**
     * 打开一个新的输入流
     */
    public abstract InputStream openInternal() throws IOException;

    /**
     * 源路径或名称
     */
    public abstract String getPath();

    /**
     * openInternal, with a null stream reported as FileNotFoundException.
     */
    public InputStream open() throws IOException {
        InputStream inputStream = openInternal();
        if (inputStream == null) {
            throw new FileNotFoundException("can not open " + getPath());
        }
        return inputStream;
    }
}
