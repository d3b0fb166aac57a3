/*
 * Stand-in for the phone's network service discovery (Android's NsdManager and the network around it), written for
 * this project. Robolectric's ShadowNsdManager keeps listeners but no network; this shadow adds the services that
 * are advertised on the network (a board stand-in's record, given by the start or a test).
 */
package standin.android;

import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * As on a phone: a browse reports each advertised service of its type (onServiceFound), and later announcements
 * and withdrawals (onServiceFound again, onServiceLost); a resolve answers once with the service's host, port and
 * TXT attributes, or fails when the service is gone, and then frees its listener. Callbacks come on the main looper.
 */
@Implements(NsdManager.class)
public class ShadowNsdNetwork extends ShadowNsdManager {

    /** What is advertised, by service name. */
    private static final Map<String, NsdServiceInfo> ADVERTISED = new ConcurrentHashMap<>();
    /** The running browses and their service types. */
    private static final Map<NsdManager.DiscoveryListener, String> BROWSES = new ConcurrentHashMap<>();

    /** Announces (or announces again, with new TXT values) a service on the network. */
    public static void advertise(String name, String type, InetAddress host, int port, Map<String, String> txt) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        info.setHost(host);
        info.setPort(port);
        txt.forEach(info::setAttribute);
        ADVERTISED.put(name, info);
        BROWSES.forEach((l, t) -> {
            if (t.equals(type)) {
                post(() -> tellFound(l, info));
            }
        });
    }

    /** The service leaves the network: every browse of its type hears onServiceLost. */
    public static void withdraw(String name) {
        NsdServiceInfo info = ADVERTISED.remove(name);
        if (info == null) {
            return;
        }
        BROWSES.forEach((l, t) -> {
            if (t.equals(info.getServiceType())) {
                post(() -> {
                    if (BROWSES.containsKey(l)) {
                        l.onServiceLost(found(info));
                    }
                });
            }
        });
    }

    /** Empties the network (between tests; Robolectric resets its own shadow's state). */
    public static void clear() {
        ADVERTISED.clear();
        BROWSES.clear();
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        super.discoverServices(serviceType, protocolType, listener);
        BROWSES.put(listener, serviceType);
        for (NsdServiceInfo info : ADVERTISED.values()) {
            if (info.getServiceType().equals(serviceType)) {
                post(() -> tellFound(listener, info));
            }
        }
    }

    @Implementation
    @Override
    protected void stopServiceDiscovery(NsdManager.DiscoveryListener listener) {
        BROWSES.remove(listener);
        super.stopServiceDiscovery(listener);
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        super.resolveService(serviceInfo, listener);
        post(() -> {
            removeResolveListener(listener);
            NsdServiceInfo info = ADVERTISED.get(serviceInfo.getServiceName());
            if (info == null || !info.getServiceType().equals(serviceInfo.getServiceType())) {
                listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
            } else {
                listener.onServiceResolved(info);
            }
        });
    }

    private static void tellFound(NsdManager.DiscoveryListener listener, NsdServiceInfo info) {
        if (BROWSES.containsKey(listener)) {
            listener.onServiceFound(found(info));
        }
    }

    /** What a browse reports: name and type only; host, port and TXT come with a resolve. */
    private static NsdServiceInfo found(NsdServiceInfo info) {
        NsdServiceInfo f = new NsdServiceInfo();
        f.setServiceName(info.getServiceName());
        f.setServiceType(info.getServiceType());
        return f;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
