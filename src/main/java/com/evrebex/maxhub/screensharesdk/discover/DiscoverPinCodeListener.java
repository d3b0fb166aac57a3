package com.evrebex.maxhub.screensharesdk.discover;

import com.evrebex.maxhub.screensharesdk.discover.pincode.PinCodeWrapper;

/**
 * Receives the pin codes that a discovery source finds and loses.
 */
public interface DiscoverPinCodeListener {

    void onPinCodeFound(PinCodeWrapper pinCode);

    void onPinCodeLost(PinCodeWrapper pinCode);

    /**
     * Every pin code found through the given source is gone.
     */
    void onClearByType(DiscoverType type);
}
