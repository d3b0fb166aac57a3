package com.evrebex.led.maxconfig.host;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkAgentSpecifier;
import android.text.TextUtils;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.HashSet;
import java.util.Set;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's part, played through Robolectric's shadows for the start and the tests: its Wi-Fi network, its
 * location setting, how the app is installed, and the board's AP in range, which the phone joins when the app asks
 * Android for a Wi-Fi network (ConnectivityManager.requestNetwork); Android's own matching of the request's
 * WifiNetworkSpecifier against the AP decides whether the app's callback hears onAvailable.
 */
public final class Phone {
    private static final int AP_NET_ID = 7001;

    private Phone() {
    }

    /** The phone's Wi-Fi: enabled, 5 GHz capable, on the network ssid, with this machine's address; gateway may be null. */
    public static void wifi(Context context, String ssid, String gateway) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        shadowOf(wifi).setIs5GHzBandSupported(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID(ssid); // WifiInfo.getSSID() puts the quotes around it
        s.setInetAddress(InetAddress.getLoopbackAddress());
        s.setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        int[] o = standin.board.AirCode.ipv4(gateway);
        if (o != null) {
            dhcp.gateway = o[0] | o[1] << 8 | o[2] << 16 | o[3] << 24;
            dhcp.serverAddress = dhcp.gateway;
        }
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /** The person turned location on and let the app use it. */
    public static void location(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf((Application) context.getApplicationContext())
                .grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /** The app came preinstalled on the phone as a system app. */
    public static void systemApp(Context context) {
        context.getApplicationInfo().flags |= ApplicationInfo.FLAG_SYSTEM;
    }

    /**
     * The board's AP (ssid, password, the board's address on it) is in range: each new network request of the app
     * (a callback registered since the last look) makes the phone join the AP and offer it to the request.
     * Interrupt the returned thread to take the AP out of range.
     */
    public static Thread apInRange(Context context, String ssid, String password, String apIp) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ShadowConnectivityManager scm = shadowOf(cm);
        scm.setNetworkCallbacksEnabled(true);
        Thread t = new Thread(() -> {
            Set<ConnectivityManager.NetworkCallback> before = new HashSet<>();
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    Set<ConnectivityManager.NetworkCallback> now = new HashSet<>(scm.getNetworkCallbacks());
                    boolean asked = !before.containsAll(now);
                    before = now;
                    if (asked) {
                        wifi(context, ssid, apIp);
                        scm.setNetworkCapabilities(apNetwork(), apCapabilities(ssid, password));
                    }
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // the set changed while it was copied: look again
                }
            }
        }, "phone-wifi");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static Network apNetwork() {
        return ShadowNetwork.newInstance(AP_NET_ID);
    }

    private static NetworkCapabilities apCapabilities(String ssid, String password) {
        WifiConfiguration ap = new WifiConfiguration();
        ap.SSID = "\"" + ssid + "\"";
        ap.BSSID = "02:00:00:00:70:01";
        ap.setSecurityParams(TextUtils.isEmpty(password)
                ? WifiConfiguration.SECURITY_TYPE_OPEN : WifiConfiguration.SECURITY_TYPE_PSK);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities s = shadowOf(caps);
        s.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        s.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED);
        s.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED);
        s.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        // as Android describes a network it joined for a local-only request (a WifiNetworkSpecifier)
        s.setNetworkSpecifier(new WifiNetworkAgentSpecifier(ap, ScanResult.WIFI_BAND_24_GHZ, true));
        return caps;
    }
}
