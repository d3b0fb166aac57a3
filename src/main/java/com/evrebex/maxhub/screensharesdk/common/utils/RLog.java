package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.Context;
import android.util.Log;

import com.evrebex.maxhub.log.AndroidLogStrategy;
import com.orhanobut.logger.AndroidLogAdapter;
import com.orhanobut.logger.Logger;

/**
 * The SDK's log. {@link #init(Context)} installs the log package's {@link AndroidLogStrategy} as an
 * adapter of the logger library, and every record then goes through
 * {@link Logger#log(int, String, String, Throwable)}, so adapters that the app adds to the logger
 * library get the SDK's records too. Records made before init go straight to logcat.
 * <p>
 * The forms without a tag use {@link #DEFAULT_TAG}.
 */
public final class RLog {

    public static final String DEFAULT_TAG = "ScreenShareSDK";

    private static volatile boolean sInitialized;

    private RLog() {
    }

    /**
     * Installs the logcat adapter once; later calls do nothing. The context is not kept.
     */
    public static void init(Context context) {
        if (sInitialized) {
            return;
        }
        synchronized (RLog.class) {
            if (!sInitialized) {
                Logger.addLogAdapter(new AndroidLogAdapter(new AndroidLogStrategy()));
                sInitialized = true;
            }
        }
    }

    public static void d(String msg) {
        log(Log.DEBUG, DEFAULT_TAG, msg, null);
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg, null);
    }

    public static void i(String msg) {
        log(Log.INFO, DEFAULT_TAG, msg, null);
    }

    public static void i(String tag, String msg) {
        log(Log.INFO, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        log(Log.WARN, tag, msg, null);
    }

    public static void e(String msg) {
        log(Log.ERROR, DEFAULT_TAG, msg, null);
    }

    public static void e(String tag, String msg) {
        log(Log.ERROR, tag, msg, null);
    }

    /**
     * Logs the message followed by the throwable's stack trace.
     */
    public static void e(String tag, String msg, Throwable t) {
        log(Log.ERROR, tag, msg, t);
    }

    private static void log(int priority, String tag, String msg, Throwable t) {
        if (sInitialized) {
            Logger.log(priority, tag, msg, t);
            return;
        }
        String text = String.valueOf(msg);
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, text);
    }
}
