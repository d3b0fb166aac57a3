package com.evrebex.maxhub.screensharesdk.common.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * Checks Bluetooth MAC addresses.
 */
public final class MacUtil {

    /**
     * Six pairs of upper-case hex digits joined by colons, e.g. "00:11:22:AA:BB:CC": the form
     * BluetoothAdapter.getRemoteDevice accepts.
     */
    private static final Pattern MAC_PATTERN = Pattern.compile("^([0-9A-F]{2}:){5}[0-9A-F]{2}$");

    private MacUtil() {
    }

    /**
     * Whether the address is one BluetoothAdapter.getRemoteDevice accepts. A null or empty address
     * (no board address, e.g. while no session is connected) is not valid.
     */
    public static boolean isValidMac(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return false;
        }
        return MAC_PATTERN.matcher(mac).matches();
    }
}
