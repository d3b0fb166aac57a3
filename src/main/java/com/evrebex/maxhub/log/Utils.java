/*
 * Static helpers for argument checks and log formatting: a null-safe emptiness test and character
 * comparison, a stack-trace renderer that suppresses host-lookup failures, an array-aware
 * toString, and a mapping from android.util.Log priority constants to level names. The class keeps
 * no state and cannot be instantiated.
 */
package com.evrebex.maxhub.log;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * 方法的工具类,主要用于参数校验
 *
 */
final class Utils {
    private Utils() {
    }

    /**
     * 判断 CharSequence 是否为空
     *
     * @param str 字符序列
     * @return true为空,false不为空
     */
    static boolean isEmpty(CharSequence str) {
        // Null and zero-length sequences both count as empty, so callers need no separate null
        // check.
        return str == null || str.length() == 0;
    }

    /**
     * 判断两个字符序列是否相等
     *
     * @param a 字符序列
     * @param b 字符序列
     * @return true相等, false不相等
     */
    static boolean equals(CharSequence a, CharSequence b) {
        // The same reference, including both null, is equal without further work.
        if (a == b) {
            return true;
        }
        if (a != null && b != null) {
            int length = a.length();
            if (length == b.length()) {
                // Two Strings use String.equals; any other pairing, such as a StringBuilder
                // against a String with the same characters, is compared char by char and can
                // still return true.
                if (a instanceof String && b instanceof String) {
                    return a.equals(b);
                } else {
                    for (int i = 0; i < length; i++) {
                        if (a.charAt(i) != b.charAt(i)) {
                            return false;
                        }
                    }
                    return true;
                }
            }
        }
        // Reached when exactly one side is null or the lengths differ.
        return false;
    }

    /**
     * 获取异常堆栈字符串,异常链中含 UnknownHostException 时返回空字符串
     */
    static String getStackTraceString(Throwable tr) {
        if (tr == null) {
            return "";
        }
        Throwable t = tr;
        // Walks the whole cause chain, so an UnknownHostException nested at any depth makes the
        // result empty, not only one at the top.
        while (t != null) {
            if (t instanceof UnknownHostException) {
                return "";
            }
            t = t.getCause();
        }

        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        tr.printStackTrace(pw);
        // Flush before reading so everything written to the PrintWriter is in the StringWriter's
        // buffer.
        pw.flush();
        return sw.toString();
    }

    /**
     * Returns the {@code String} form of an {@code Object}. Primitive arrays are
     * formatted with {@link Arrays#toString}, object arrays with
     * {@link Arrays#deepToString}.
     *
     * @param object the object to stringify
     * @return a string description
     */
    public static String toString(Object object) {
        if (object == null) {
            return "null";
        }
        // Non-arrays use their own toString; arrays need the Arrays helpers because an array's own
        // toString gives only its type and hash.
        if (!object.getClass().isArray()) {
            return object.toString();
        }

        if (object instanceof boolean[]) {
            return Arrays.toString((boolean[]) object);
        } else if (object instanceof byte[]) {
            return Arrays.toString((byte[]) object);
        } else if (object instanceof char[]) {
            return Arrays.toString((char[]) object);
        } else if (object instanceof short[]) {
            return Arrays.toString((short[]) object);
        } else if (object instanceof int[]) {
            return Arrays.toString((int[]) object);
        } else if (object instanceof long[]) {
            return Arrays.toString((long[]) object);
        } else if (object instanceof float[]) {
            return Arrays.toString((float[]) object);
        } else if (object instanceof double[]) {
            return Arrays.toString((double[]) object);
        } else if (object instanceof Object[]) {
            // deepToString also expands nested arrays, so new int[][]{{1, 2}} becomes "[[1, 2]]".
            return Arrays.deepToString((Object[]) object);
        }

        return "Couldn't find a correct type for the object";
    }

    /**
     * 打印的日志等级
     *
     * @param logLevel 日志等级
     * @return 日志等级的字符串表示
     */
    static String logLevel(int logLevel) {
        String levelName;
        switch (logLevel) {
            case Log.VERBOSE:
                levelName = "VERBOSE";
                break;
            case Log.DEBUG:
                levelName = "DEBUG";
                break;
            case Log.INFO:
                // INFO and WARN carry a trailing space so they match the five-character width of
                // DEBUG and ERROR; VERBOSE, ASSERT and UNKNOWN are not padded.
                levelName = "INFO ";
                break;
            case Log.WARN:
                levelName = "WARN ";
                break;
            case Log.ERROR:
                levelName = "ERROR";
                break;
            case Log.ASSERT:
                levelName = "ASSERT";
                break;
            default:
                levelName = "UNKNOWN";
        }
        return levelName;
    }
}
