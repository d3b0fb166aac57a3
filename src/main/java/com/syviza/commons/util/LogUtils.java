/*
 * Wraps android.util.Log so that a message is written only when the compile-time switch for its
 * level is on, and is prefixed with the caller's source file name and line number. Every public
 * method goes through logSwitch, which captures a stack trace and passes it to getInformation to
 * build the "File.java|42|msg" string. The one-argument LOG_ methods use a shared static default
 * tag, which setTag replaces for all later calls.
 */
package com.syviza.commons.util;

import android.util.Log;

public class LogUtils {

	/**
	 * Affects only the one-argument LOG_ methods from then on; the methods that take a tag ignore
	 * it.
	 */
	public static void setTag(String tag) {
		DEFAULT_TAG = tag;
	}

	// default tag
	private static String DEFAULT_TAG = "log";
	// log type
	private static final int LOG_TYPE_V = 0x01;
	private static final int LOG_TYPE_D = 0x02;
	private static final int LOG_TYPE_I = 0x03;
	private static final int LOG_TYPE_W = 0x04;
	private static final int LOG_TYPE_E = 0x05;

	// stack frame of the code that called the public log method,
	// used to prefix the message with its file name and line number
	private static final int STACK_INDEX = 2;

	// per-level switches
	private static final boolean LOGV_DEBUG = false; // low level
	/**
	 * These are constants, so with these values v, d and both LOG_D forms log nothing, while i, w,
	 * e, LOG_I and LOG_E are written.
	 */
	private static final boolean LOGD_DEBUG = false; // debug
	private static final boolean LOGI_DEBUG = true; // information
	private static final boolean LOGW_DEBUG = true; // warning
	private static final boolean LOGE_DEBUG = true; // error

	public static void v(String tag, String msg) {
		logSwitch(LOGV_DEBUG, tag, msg, LOG_TYPE_V);
	}

	public static void d(String tag, String msg) {
		logSwitch(LOGD_DEBUG, tag, msg, LOG_TYPE_D);
	}

	public static void i(String tag, String msg) {
		logSwitch(LOGI_DEBUG, tag, msg, LOG_TYPE_I);
	}

	public static void w(String tag, String msg) {
		logSwitch(LOGW_DEBUG, tag, msg, LOG_TYPE_W);
	}

	public static void e(String tag, String msg) {
		logSwitch(LOGE_DEBUG, tag, msg, LOG_TYPE_E);
	}

	/**
	 * Uses DEFAULT_TAG, which is "log" unless setTag has been called.
	 */
	public static void LOG_I(String msg) {
		logSwitch(LOGI_DEBUG, DEFAULT_TAG, msg, LOG_TYPE_I);
	}

	public static void LOG_I(String tag, String msg) {
		logSwitch(LOGI_DEBUG, tag, msg, LOG_TYPE_I);
	}

	public static void LOG_D(String msg) {
		logSwitch(LOGD_DEBUG, DEFAULT_TAG, msg, LOG_TYPE_D);
	}

	public static void LOG_D(String tag, String msg) {
		logSwitch(LOGD_DEBUG, tag, msg, LOG_TYPE_D);
	}

	public static void LOG_E(String msg) {
		logSwitch(LOGE_DEBUG, DEFAULT_TAG, msg, LOG_TYPE_E);
	}

	public static void LOG_E(String tag, String msg) {
		logSwitch(LOGE_DEBUG, tag, msg, LOG_TYPE_E);
	}

	private static void logSwitch(boolean debug, String tag, String msg,
			int type) {
		// When the switch is off the method returns before the Exception is built, so disabled
		// levels cost no stack capture.
		if (debug) {
			// The Exception is created only to read the stack. Frame 0 is logSwitch, frame 1 is
			// the public method such as i or LOG_I, and frame 2 is its caller, so STACK_INDEX is
			// 2; calling logSwitch from any other depth would report the wrong line.
			Exception ex = new Exception();
			if (type == LOG_TYPE_V) {
				Log.v(tag, getInformation(ex, STACK_INDEX, msg));
			} else if (type == LOG_TYPE_D) {
				Log.d(tag, getInformation(ex, STACK_INDEX, msg));
			} else if (type == LOG_TYPE_I) {
				Log.i(tag, getInformation(ex, STACK_INDEX, msg));
			} else if (type == LOG_TYPE_W) {
				Log.w(tag, getInformation(ex, STACK_INDEX, msg));
			} else if (type == LOG_TYPE_E) {
				Log.e(tag, getInformation(ex, STACK_INDEX, msg));
			}
		}
	}

	private static String getInformation(Exception ex, int stackIndex,
			String msg) {
		return ex.getStackTrace()[stackIndex].getFileName() + "|"
				+ ex.getStackTrace()[stackIndex].getLineNumber() + "|" + msg;
	}

}
