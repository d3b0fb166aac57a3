/*
 * Turns resolved NSD services into pin-code events for a DiscoverPinCodeListener. A resolved
 * service counts only when it carries the PIN_CODE attribute, whose text is passed through
 * NsdUtil.decryptPincode and wrapped under an id made of the service name plus the host address.
 * An NSD_IS_CLOSE attribute that parses as true reports the code as lost; anything else reports it
 * as found. A lost service clears every NSD-sourced code.
 */
package com.evrebex.maxhub.screensharesdk.discover.nsd;

import android.content.Context;
import android.net.nsd.NsdServiceInfo;

import com.evrebex.maxhub.mobile.modules.devices.pinCode.AbsNsdHelper;
import com.evrebex.maxhub.screensharesdk.common.base.Constants;
import com.evrebex.maxhub.screensharesdk.common.utils.NsdUtil;
import com.evrebex.maxhub.screensharesdk.common.utils.RLog;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverPinCodeListener;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverType;
import com.evrebex.maxhub.screensharesdk.discover.pincode.PinCodeWrapper;

public class PinCodeNsdHelper extends AbsNsdHelper {

    private static final String TAG = "PinCodeNsdHelper";

    private DiscoverPinCodeListener mDiscoverPinCodeListener;

    public PinCodeNsdHelper(Context context) {
        super(context);
    }

    public void setDiscoverPinCodeListener(DiscoverPinCodeListener discoverPinCodeListener) {
        mDiscoverPinCodeListener = discoverPinCodeListener;
    }

    @Override
    public void onNsdServiceResolved(NsdServiceInfo serviceInfo) {
        if (serviceInfo == null) {
            return;
        }
        // Any exception while reading the host or attributes or while decoding is caught and
        // logged. Only that one service is dropped, and nothing is reported for it.
        try {
            String hostAddress = serviceInfo.getHost().getHostAddress();
            String name = serviceInfo.getServiceName();
            byte[] pinCodeAttribute = (byte[]) serviceInfo.getAttributes().get(Constants.PIN_CODE);
            byte[] nsdIsCloseAttribute = (byte[]) serviceInfo.getAttributes().get(Constants.NSD_IS_CLOSE);
            String pinCode;
            // Services without a pin-code attribute are skipped entirely, producing neither a
            // found nor a lost event.
            if (pinCodeAttribute != null) {
                pinCode = NsdUtil.decryptPincode(new String(pinCodeAttribute));
            } else {
                return;
            }

            PinCodeWrapper wrapper = new PinCodeWrapper(name + hostAddress, name, pinCode, DiscoverType.NSD);

            if (mDiscoverPinCodeListener != null) {
                // Boolean.parseBoolean is true only for "true" in any case. A missing attribute,
                // or a value such as "1" or "yes", therefore counts as found.
                if (nsdIsCloseAttribute != null
                        && Boolean.parseBoolean(new String(nsdIsCloseAttribute))) {
                    RLog.i(TAG + "[DISCOVER]", "Pincode[" + pinCode + "] lost in nsd");
                    mDiscoverPinCodeListener.onPinCodeLost(wrapper);
                } else {
                    RLog.i(TAG + "[DISCOVER]", "Found pincode[" + pinCode + "] by nsd");
                    mDiscoverPinCodeListener.onPinCodeFound(wrapper);
                }
            }
        } catch (Exception e) {
            RLog.e(TAG + "[DISCOVER]", "parsing pincode ex" + serviceInfo);
        }
    }

    @Override
    public void onNsdServiceLost(NsdServiceInfo serviceInfo) {
        RLog.i(TAG + "[DISCOVER]", "--onNsdServiceLost  " + serviceInfo);
        // The lost service's attributes are not read, so the listener clears every NSD code rather
        // than the matching one.
        if (mDiscoverPinCodeListener != null) {
            mDiscoverPinCodeListener.onClearByType(DiscoverType.NSD);
        }
    }

}
