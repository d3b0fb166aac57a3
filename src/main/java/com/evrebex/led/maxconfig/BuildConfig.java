package com.evrebex.led.maxconfig;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.evrebex.led.maxconfig";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "China";
    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "4.0.5.0929_c0f37df";
}
