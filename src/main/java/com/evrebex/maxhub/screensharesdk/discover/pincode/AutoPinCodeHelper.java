/*
 * Keeps discovered pin codes keyed by id and offers those that start with a prefix the user has
 * typed, ignoring case. autoFillPinCode caches the prefix and clears the found flag. Later
 * additions re-run the match but notify the listener only until some code has matched, while
 * removals and clears always re-notify. A network-change receiver registered in the constructor
 * drops NSD-discovered codes on every broadcast after the first, and destroy unregisters it.
 */
package com.evrebex.maxhub.screensharesdk.discover.pincode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>
 * 文件说明: 识别码自动填充帮助类
 */
public class AutoPinCodeHelper {

    private static final String TAG = AutoPinCodeHelper.class.getSimpleName();

    private Map<String, PinCodeWrapper> mPinCodes;
    private AutoPinCodeListener mAutoPinCodeListener;
    /**
     * Set whenever a match is found and reset only by autoFillPinCode, so it decides whether
     * addPinCode notifies; volatile so a write on one thread is seen by others.
     */
    private volatile boolean hasFoundPinCode;
    private String mPinCodePrefixCache;

    private boolean isFirstReceiveNetworkChange = true;

    private BroadcastReceiver mNetworkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The first broadcast received after registration is skipped, so only later network
            // changes clear the NSD codes.
            if (!isFirstReceiveNetworkChange) {
                RLog.i(TAG + "[DISCOVER]", "Network changed, clear pinCodes");
                clearPinCodesByType(DiscoverType.NSD);
            }
            isFirstReceiveNetworkChange = false;
        }
    };

    public AutoPinCodeHelper() {
        mPinCodes = new ConcurrentHashMap<>();
        NetworkUtil.registerNetworkChange(ScreenShare.getInstance().getContext(), mNetworkChangeReceiver);
    }

    public void setAutoPinCodeListener(AutoPinCodeListener autoPinCodeListener) {
        mAutoPinCodeListener = autoPinCodeListener;
    }

    /**
     * Adds or replaces the code for its id, then tells the listener as below.
     */
    public void addPinCode(PinCodeWrapper pinCodeWrapper) {
        // Enum compareTo follows declaration order. Example: a stored "AB12" and an incoming
        // "ab12" whose type is declared later keep the stored entry. A changed code, or a type
        // declared earlier or the same, replaces it.
        PinCodeWrapper localPinCodeWrapper = mPinCodes.get(pinCodeWrapper.pinCodeId);
        if (localPinCodeWrapper == null) {
            //没有这个识别码，直接添加
            mPinCodes.put(pinCodeWrapper.pinCodeId, pinCodeWrapper);
        } else {
            //原来有识别码
            if (pinCodeWrapper.type.compareTo(localPinCodeWrapper.type) > 0
                    && pinCodeWrapper.pinCode.equalsIgnoreCase(localPinCodeWrapper.pinCode)) {
                //对比原来的识别码类型，类型高于原来的识别码，且pincode没有变化，保持原来的识别码
            } else {
                mPinCodes.put(pinCodeWrapper.pinCodeId, pinCodeWrapper);
            }
        }
        // Notifies only while a prefix is cached and no code has matched since the last
        // autoFillPinCode call; once a match is found, further additions stay silent.
        if (!hasFoundPinCode && mAutoPinCodeListener != null && !TextUtils.isEmpty(mPinCodePrefixCache)) {
            List<String> pinCode = autoFillPinCodeInternal();
            mAutoPinCodeListener.onPinCodeAutoFilled(pinCode);
        }
    }

    public void removePinCode(PinCodeWrapper pinCodeWrapper) {
        mPinCodes.remove(pinCodeWrapper.pinCodeId);
        updateAutoFill();
    }

    public void clearPinCodes() {
        mPinCodes.clear();
        updateAutoFill();
    }

    public void clearPinCodesByType(DiscoverType discoverType) {
        // ConcurrentHashMap iterators are weakly consistent, so removing entries during this loop
        // does not throw ConcurrentModificationException.
        for (Map.Entry<String, PinCodeWrapper> entry : mPinCodes.entrySet()) {
            PinCodeWrapper pinCodeWrapper = entry.getValue();
            if (pinCodeWrapper.type == discoverType) {
                mPinCodes.remove(entry.getKey());
            }
        }
        updateAutoFill();
    }

    public void destroy() {
        mPinCodes.clear();
        // The listener is dropped here, so no notification is sent for the cleared codes.
        mAutoPinCodeListener = null;
        NetworkUtil.unRegisterNetworkChange(ScreenShare.getInstance().getContext(), mNetworkChangeReceiver);
    }

    public List<String> autoFillPinCode(String pinCodePrefix) {
        // A null or empty prefix returns a fresh empty list and leaves the cached prefix and found
        // flag as they were.
        if (TextUtils.isEmpty(pinCodePrefix)) {
            RLog.i(TAG + "[AUTO_FILL_PINCODE]");
            return new ArrayList<>();
        }
        hasFoundPinCode = false;
        mPinCodePrefixCache = pinCodePrefix;
        return autoFillPinCodeInternal();
    }

    private void updateAutoFill() {
        if (mAutoPinCodeListener != null) {
            List<String> pinCode = autoFillPinCodeInternal();
            mAutoPinCodeListener.onPinCodeAutoFilled(pinCode);
        }
    }

    private List<String> autoFillPinCodeInternal() {
        Collection<PinCodeWrapper> pinCodeWrapperList = mPinCodes.values();
        String prefix = !TextUtils.isEmpty(mPinCodePrefixCache) ? mPinCodePrefixCache.toUpperCase() : "jkafjdksjdfa@ttt";
        List<String> result = new ArrayList<>();
        for (PinCodeWrapper wrapper : pinCodeWrapperList) {
            // Both sides are upper-cased, so a prefix "ab" matches "AB12". Every matching code is
            // returned in the map's iteration order, and the list is empty when none match.
            String pinCode = wrapper.pinCode.toUpperCase();
            if (pinCode.startsWith(prefix)) {
                result.add(pinCode);
                hasFoundPinCode = true;
                RLog.i(TAG + "[AUTO_FILL_PINCODE]", "Found pincode:" + pinCode);
            }
        }
        return result;
    }
}
