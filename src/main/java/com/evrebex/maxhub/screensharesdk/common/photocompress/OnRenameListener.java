package com.evrebex.maxhub.screensharesdk.common.photocompress;

/**
 * 压缩文件重命名
 */
public interface OnRenameListener {

    /**
     * @param filePath 源路径 (InputStreamAdapter.getPath)
     * @return 压缩后文件的名称, placed in the target dir
     */
    String rename(String filePath);
}
