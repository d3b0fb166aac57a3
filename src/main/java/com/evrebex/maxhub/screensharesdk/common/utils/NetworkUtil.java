package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.evrebex.maxhub.screensharesdk.ScreenShare;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * Wi-Fi state of the phone. The methods without a context use the SDK's context
 * (ScreenShare.getContext()).
 */
public final class NetworkUtil {

    private static final String TAG = "NetworkUtil";

    private static final String EMPTY_IP = "0.0.0.0";

    private static final int MATCH_WLAN = 0;
    private static final int MATCH_SITE_LOCAL = 1;
    private static final int MATCH_ANY = 2;

    private NetworkUtil() {
    }

    /**
     * The phone's IPv4 address on its Wi-Fi, as the board should reach it: the address of a
     * "wlan" interface, else the address WifiManager reports for the current connection, else the
     * first site-local IPv4 address of any interface that is up, else its first non-loopback IPv4
     * address.
     *
     * @return the address in dotted form, or "0.0.0.0" when the phone has none
     */
    @SuppressWarnings("deprecation")
    public static String getWifiIpString() {
        List<NetworkInterface> interfaces = listInterfaces();
        String ip = findIpv4(interfaces, MATCH_WLAN);
        if (ip != null) {
            return ip;
        }
        WifiManager wifiManager = getWifiManager(ScreenShare.getInstance().getContext());
        if (wifiManager != null) {
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null && info.getIpAddress() != 0) {
                return intToIp(info.getIpAddress());
            }
        }
        ip = findIpv4(interfaces, MATCH_SITE_LOCAL);
        if (ip == null) {
            ip = findIpv4(interfaces, MATCH_ANY);
        }
        return ip != null ? ip : EMPTY_IP;
    }

    /**
     * @param context any context; may be null
     * @return the WifiManager, or null without a context or on a device without Wi-Fi
     */
    public static WifiManager getWifiManager(Context context) {
        if (context == null) {
            return null;
        }
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The SSID of the Wi-Fi network the phone is on, without the quotes Android puts around it.
     *
     * @return the SSID, or "" when the phone is on no Wi-Fi network or the SSID may not be read
     */
    @SuppressWarnings("deprecation")
    public static String getWifiName(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        if (wifiManager == null) {
            return "";
        }
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info == null) {
            return "";
        }
        String ssid = info.getSSID();
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    /**
     * Whether the phone is on the board's access point: the Wi-Fi's gateway (or DHCP server) is
     * the board's AP address.
     *
     * @param apIp the board's address on its own AP
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnectAp(String apIp) {
        if (TextUtils.isEmpty(apIp)) {
            return false;
        }
        WifiManager wifiManager = getWifiManager(ScreenShare.getInstance().getContext());
        if (wifiManager == null) {
            return false;
        }
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return false;
        }
        return (dhcpInfo.gateway != 0 && apIp.equals(intToIp(dhcpInfo.gateway)))
                || (dhcpInfo.serverAddress != 0 && apIp.equals(intToIp(dhcpInfo.serverAddress)));
    }

    /**
     * @return true when Wi-Fi is switched on; false without a context
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = getWifiManager(context);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * Registers the receiver for connectivity changes. The system delivers the current state once
     * right after registering. Does nothing without a context.
     */
    @SuppressWarnings("deprecation")
    public static void registerNetworkChange(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Unregisters a receiver registered by {@link #registerNetworkChange}; one that is not
     * registered is ignored.
     */
    public static void unRegisterNetworkChange(Context context, BroadcastReceiver receiver) {
        if (context == null || receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            RLog.w(TAG, "unRegisterNetworkChange: receiver was not registered");
        }
    }

    private static List<NetworkInterface> listInterfaces() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            return interfaces == null ? Collections.emptyList() : Collections.list(interfaces);
        } catch (SocketException e) {
            RLog.w(TAG, "no network interfaces: " + e);
            return Collections.emptyList();
        }
    }

    /**
     * @param match MATCH_WLAN: interfaces whose name starts with "wlan"; MATCH_SITE_LOCAL:
     *              site-local addresses of any interface; MATCH_ANY: any address
     */
    private static String findIpv4(List<NetworkInterface> interfaces, int match) {
        for (NetworkInterface networkInterface : interfaces) {
            try {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
            } catch (SocketException e) {
                continue;
            }
            String name = networkInterface.getName();
            if (match == MATCH_WLAN && (name == null || !name.startsWith("wlan"))) {
                continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()
                        && (match != MATCH_SITE_LOCAL || address.isSiteLocalAddress())) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    /**
     * WifiManager's addresses are IPv4 in little-endian order.
     */
    private static String intToIp(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }
}
