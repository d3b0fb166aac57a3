/*
 * Alternates NSD discovery between scan windows and idle windows, driven by messages on a
 * main-thread Handler. startDiscoverLoop assumes discovery is already running and only schedules
 * the first stop. Each stop schedules a start after mFreeTime, and each start clears the pin
 * codes, restarts discovery and schedules the next stop after mScanTime. The cycle runs until the
 * queued messages are removed. With the defaults, one cycle is 25 s of scanning followed by 5 s of
 * idle.
 */
package com.evrebex.maxhub.screensharesdk.discover;

import android.os.Handler;
import android.os.Looper;

import com.evrebex.maxhub.mobile.modules.devices.pinCode.AbsNsdHelper;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.discover.pincode.AutoPinCodeHelper;

/**
 * 轮询扫描配对码，以及控制配对码的生存时间
 */
public class DiscoverLooper {
    public static final String TAG = "DiscoverLooper";

    private AbsNsdHelper mNsdHelper;
    private AutoPinCodeHelper mAutoPinCodeHelper;

    private Handler mHandler;
    private final int MSG_WHAT_STOP_SCAN_INTERNAL = 0x01;
    private final int MSG_WHAT_START_SCAN_INTERNAL = 0x02;

    private final long DEFAULT_FREE_TIME = 5000L; // 5 seconds
    private final long DEFAULT_SCAN_TIME = 25000L; // 25 seconds
    private long mFreeTime = DEFAULT_FREE_TIME;
    private long mScanTime = DEFAULT_SCAN_TIME;

    public DiscoverLooper(AbsNsdHelper nsdHelper, AutoPinCodeHelper autoPinCodeHelper) {
        mNsdHelper = nsdHelper;
        mAutoPinCodeHelper = autoPinCodeHelper;
        // The main looper makes the callback, and so every helper call it makes, run on the UI
        // thread whichever thread built this object.
        mHandler = new Handler(Looper.getMainLooper(), mCallback);
    }

    /**
     * Negative values are ignored and the previous value is kept, while zero is accepted. A new
     * value only affects messages sent after the change, not a delay already queued.
     */
    public void setFreeTime(long freeTime) {
        if (freeTime < 0) {
            return;
        }
        mFreeTime = freeTime;
    }

    public void setScanTime(long scanTime) {
        if (scanTime < 0) {
            return;
        }
        mScanTime = scanTime;
    }

    public void startDiscoverLoop() {
        RLog.i(TAG + "[DISCOVER]", "startDiscoverLoop");
        // Scanning is already running; stop it after the scan time, then alternate with free time
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_STOP_SCAN_INTERNAL, mScanTime);
    }

    public void stopDiscoverLoop() {
        RLog.i(TAG + "[DISCOVER]", "stopDiscoverLoop");
        // Removing every queued message breaks the stop/start chain. Discovery itself is not
        // stopped here; DiscoverManager.stopScan stops it separately.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Nulls the handler and both helpers, so this must be the last call made on the looper.
     */
    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mNsdHelper = null;
        mAutoPinCodeHelper = null;
    }

    private Handler.Callback mCallback = msg -> {
        switch (msg.what) {
            case MSG_WHAT_STOP_SCAN_INTERNAL: {
                stopScan();
                break;
            }
            case MSG_WHAT_START_SCAN_INTERNAL: {
                startScan();
                break;
            }
            default:
        }
        // Returning true marks the message as handled, including unknown message codes.
        return true;
    };

    private void stopScan() {
        RLog.i(TAG + "[DISCOVER]", "Stop scan in looper.");
        mNsdHelper.stopDiscovery();
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_START_SCAN_INTERNAL, mFreeTime);
    }

    private void startScan() {
        RLog.i(TAG + "[DISCOVER]", "Start scan in looper.");
        // The collected pin codes are dropped before each new scan window, so the window starts
        // from an empty set.
        mAutoPinCodeHelper.clearPinCodes();
        mNsdHelper.discoverServices();
        mHandler.sendEmptyMessageDelayed(MSG_WHAT_STOP_SCAN_INTERNAL, mScanTime);
    }

}
