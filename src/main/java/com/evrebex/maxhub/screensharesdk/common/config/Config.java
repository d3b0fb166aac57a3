/*
 * Keeps screen-share settings and connection state as static fields shared by the whole process.
 * The private constructor stops instantiation, and each setter overwrites the value its getter
 * returns.
 */
package com.evrebex.maxhub.screensharesdk.common.config;

public class Config {
    public static final String CRASH_LOG_FILE = "crash.log";

    private static int sMaxWindowCount = 4;

    private static boolean sIsConnected;

    private static boolean sIsServerRegistered;

    private static int sPlatform;

    public static final boolean OPEN_PIN_SERVER = false;

    /**
     * Timeouts are in milliseconds, so 6 * 1000 is 6 seconds and 30 * 1000 is 30 seconds. They are
     * public and not final, so any code can change them.
     */
    public static int MAX_LOCAL_IP_CONNECT_TIMEOUT = 6 * 1000;
    public static int MAX_DIRECT_CONNECT_TIMEOUT = 6 * 1000;
    public static int MAX_SYNC_WIFI_TIMEOUT = 30 * 1000;

    private Config() {
    }

    public static void setMaxWindowCount(int maxWindowCount) {
        sMaxWindowCount = maxWindowCount;
    }

    public static int getMaxWindowCount() {
        return sMaxWindowCount;
    }

    public static void setIsConnected(boolean isConnected) {
        Config.sIsConnected = isConnected;
    }

    public static boolean isConnected() {
        return sIsConnected;
    }

    public static void setIsServerRegistered(boolean isRegistered) {
        sIsServerRegistered = isRegistered;
    }

    public static boolean isServerRegistered() {
        return sIsServerRegistered;
    }

    public static void setPlatform(int pf){
        sPlatform = pf;
    }

    /**
     * Returns the value last stored by setPlatform, or 0 if it was never called.
     */
    public static int getConnectedPlatform(){
        return sPlatform;
    }

}
