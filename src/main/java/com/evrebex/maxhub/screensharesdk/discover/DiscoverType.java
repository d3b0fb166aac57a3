package com.evrebex.maxhub.screensharesdk.discover;

/**
 * Where a pin code was discovered. AutoPinCodeHelper compares types by declaration order when
 * the same board is found twice.
 */
public enum DiscoverType {
    /**
     * Network service discovery of the boards' "_maxhubmobile._tcp." records.
     */
    NSD
}
