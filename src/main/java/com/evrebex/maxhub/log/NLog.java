package com.evrebex.maxhub.log;

import android.util.Log;

import com.orhanobut.logger.FormatStrategy;

/**
 * Log of this package. Records go to logcat through {@link AndroidLogStrategy} under the tag
 * {@link #TAG}.
 */
public final class NLog {

    public static final String TAG = "NLog";

    private static final FormatStrategy STRATEGY = new AndroidLogStrategy();

    private NLog() {
    }

    /**
     * Logs the throwable with its stack trace at error level. When the trace is left out (the
     * cause chain holds an UnknownHostException), the throwable's own description is logged.
     */
    public static void e(Throwable throwable) {
        String trace = Utils.getStackTraceString(throwable);
        if (Utils.isEmpty(trace)) {
            trace = String.valueOf(throwable);
        }
        STRATEGY.log(Log.ERROR, TAG, trace);
    }
}
