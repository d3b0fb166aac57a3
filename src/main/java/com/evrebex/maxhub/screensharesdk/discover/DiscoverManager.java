/*
 * Owns the pin-code discovery pipeline. It builds a PinCodeNsdHelper and registers itself as that
 * helper's listener. Found, lost and type-cleared codes are forwarded to AutoPinCodeHelper, which
 * also answers autoFillPinCode queries. startScan and stopScan toggle isScanning and drive both
 * the NSD helper and the DiscoverLooper: the first scan window is started here, and the looper
 * then takes over the alternation. After destroy, every public method that calls checkInstance
 * throws.
 */
package com.evrebex.maxhub.screensharesdk.discover;

import com.evrebex.maxhub.mobile.modules.devices.pinCode.AbsNsdHelper;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.callback.IManager;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.discover.nsd.PinCodeNsdHelper;
import com.evrebex.maxhub.screensharesdk.discover.pincode.AutoPinCodeHelper;
import com.evrebex.maxhub.screensharesdk.discover.pincode.AutoPinCodeListener;
import com.evrebex.maxhub.screensharesdk.discover.pincode.PinCodeWrapper;

import java.util.List;

public class DiscoverManager implements IManager, DiscoverPinCodeListener {

    private static final String TAG = "DiscoverManager";

    private AbsNsdHelper mNsdHelper;
    private DiscoverLooper mDiscoverLooper;
    private AutoPinCodeHelper mAutoPinCodeHelper;
    private volatile boolean isScanning;
    /**
     * Only destroy clears this flag; checkInstance reads it to reject calls made on a destroyed
     * instance.
     */
    private volatile boolean isInitial = true;

    public DiscoverManager() {
        PinCodeNsdHelper pinCodeNsdHelper = new PinCodeNsdHelper(ScreenShare.getInstance().getContext());
        pinCodeNsdHelper.setDiscoverPinCodeListener(this);
        mNsdHelper = pinCodeNsdHelper;
        // NSD is initialized before the looper or any discovery call can use the helper.
        mNsdHelper.initializeNsd();
        mAutoPinCodeHelper = new AutoPinCodeHelper();
        mDiscoverLooper = new DiscoverLooper(mNsdHelper, mAutoPinCodeHelper);
    }

    public void setAutoPinCodeListener(AutoPinCodeListener listener) {
        checkInstance();
        mAutoPinCodeHelper.setAutoPinCodeListener(listener);
    }

    public void setFreeTime(long freeTime) {
        checkInstance();
        mDiscoverLooper.setFreeTime(freeTime);
    }

    public void setScanTime(long scanTime) {
        checkInstance();
        mDiscoverLooper.setScanTime(scanTime);
    }

    public void startScan() {
        checkInstance();
        // The guard turns repeat calls into no-ops, so the looper never gets a second chain of
        // stop/start messages.
        if (isScanning) {
            RLog.i(TAG + "[DISCOVER]", "Already start scan.");
            return;
        }
        RLog.i(TAG + "[DISCOVER]", "Start to scan.");
        isScanning = true;
        // Starts the first window directly, because startDiscoverLoop only schedules the stop
        // after the scan time.
        mAutoPinCodeHelper.clearPinCodes();
        mNsdHelper.discoverServices();
        mDiscoverLooper.startDiscoverLoop();
    }

    public void stopScan() {
        checkInstance();
        // Stopping when idle is a logged no-op rather than an error.
        if (!isScanning) {
            RLog.i(TAG, "Not scanning, please call startScan() first!");
            return;
        }
        RLog.i(TAG + "[DISCOVER]", "Stop scanning.");
        isScanning = false;
        mNsdHelper.stopDiscovery();
        mDiscoverLooper.stopDiscoverLoop();
    }

    public List<String> autoFillPinCode(String fragment) {
        checkInstance();
        return mAutoPinCodeHelper.autoFillPinCode(fragment);
    }

    @Override
    public void destroy() {
        RLog.i(TAG + "[DISCOVER]", "DiscoverManager destroy.");
        // Stopping first removes queued looper messages and ends discovery while the fields are
        // still set. isInitial is cleared only afterwards, because stopScan runs checkInstance and
        // would otherwise throw.
        if (isScanning) {
            stopScan();
        }
        isInitial = false;

        mDiscoverLooper.destroy();
        mAutoPinCodeHelper.destroy();

        mDiscoverLooper = null;
        mNsdHelper = null;
        mAutoPinCodeHelper = null;
    }

    /**
     * Invoked by PinCodeNsdHelper for each resolved service that is not marked closed.
     */
    @Override
    public void onPinCodeFound(PinCodeWrapper pinCode) {
        mAutoPinCodeHelper.addPinCode(pinCode);
    }

    @Override
    public void onPinCodeLost(PinCodeWrapper pinCode) {
        mAutoPinCodeHelper.removePinCode(pinCode);
    }

    /**
     * Called when an NSD service is lost; all codes of that discovery type are dropped, not just
     * one code.
     */
    @Override
    public void onClearByType(DiscoverType type) {
        mAutoPinCodeHelper.clearPinCodesByType(type);
    }

    private void checkInstance() {
        if (!isInitial) {
            throw new RuntimeException("DiscoverManager instance has benn destroyed, please recall ScreenShare.getInstance().getDiscoverManager() to get new one.");
        }
    }

}
