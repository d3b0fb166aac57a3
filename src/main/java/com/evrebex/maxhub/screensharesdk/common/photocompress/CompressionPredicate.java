package com.evrebex.maxhub.screensharesdk.common.photocompress;

/**
 * 压缩过滤: 返回 false 的源不压缩
 */
public interface CompressionPredicate {

    /**
     * @param path 源路径 (InputStreamAdapter.getPath)
     * @return true: 需要压缩
     */
    boolean apply(String path);
}
