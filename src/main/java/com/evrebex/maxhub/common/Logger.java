package com.evrebex.maxhub.common;

/**
 * Keeps only the file-sink flag; nothing in this class writes logs.
 */
public class Logger {

    /**
     * 是否允许日志文件记录，默认有效。
     */
    private static boolean mFileSinkEnabled = true;


    /**
     * 获取是否允许日志文件记录
     * @return 判断结果
     * @see #setFileSinkEnable(boolean)
     */
    public static boolean isFileSinkEnable() {
        return mFileSinkEnabled;
    }

    /**
     * 设置是否允许日志文件记录
     * @param enable 设置是否允许日志文件记录
     * @see #isFileSinkEnable()
     */
    public static void setFileSinkEnable(boolean enable) {
        mFileSinkEnabled = enable;
    }
}
