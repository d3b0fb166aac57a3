package com.evrebex.maxhub.screensharesdk;

/**
 * Shared log tag strings, each a bracketed label that prefixes the log lines of one area.
 */
public interface TAGs {
    String DISCOVER_TAG = "[DISCOVER]";
    String FILE_SHARE_TAG = "[FILE_SHARE]";
    String CONNECT = "[CONNECT]";
    String AUTO_FILL_PINCODE = "[AUTO_FILL_PINCODE]";
}
