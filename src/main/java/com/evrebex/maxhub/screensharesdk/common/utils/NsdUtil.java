package com.evrebex.maxhub.screensharesdk.common.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Reads the values of a board's NSD record ("_maxhubmobile._tcp.").
 */
public final class NsdUtil {

    private NsdUtil() {
    }

    /**
     * Decodes the pin code from the record's "pin_code" TXT value. Record format: the value is the
     * board's pin code as UTF-8 text, Base64-encoded (standard alphabet, padded, no line breaks);
     * e.g. the pin "AB12CD" is published as "QUIxMkNE".
     *
     * @param encoded the TXT value as text
     * @return the pin code
     * @throws IllegalArgumentException when the value is missing, not Base64 or decodes to
     *                                  nothing; PinCodeNsdHelper then drops the service
     */
    public static String decryptPincode(String encoded) {
        if (encoded == null || encoded.trim().isEmpty()) {
            throw new IllegalArgumentException("empty pin_code value");
        }
        byte[] decoded = Base64.decode(encoded.trim(), Base64.NO_WRAP);
        String pinCode = new String(decoded, StandardCharsets.UTF_8).trim();
        if (pinCode.isEmpty()) {
            throw new IllegalArgumentException("pin_code value decodes to nothing");
        }
        return pinCode;
    }
}
