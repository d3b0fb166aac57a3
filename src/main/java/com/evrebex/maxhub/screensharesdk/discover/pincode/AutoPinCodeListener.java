package com.evrebex.maxhub.screensharesdk.discover.pincode;

import java.util.List;

/**
 * Receives the discovered pin codes that match the prefix last given to autoFillPinCode.
 */
public interface AutoPinCodeListener {

    /**
     * @param pinCodes the matching pin codes, upper-cased; empty when none matches
     */
    void onPinCodeAutoFilled(List<String> pinCodes);
}
