/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file is the native side of one Crcp.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.ICrcpListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Crcp endpoint: its id, auth key, heartbeat, listener, services, open sessions and pending connects.
 * Callbacks into the app run on the stand-in's own threads, as the native library's do.
 */
final class CrcpState {

    static final String TAG = ServiceState.TAG;

    /** The heartbeat timeout until setHeartBeatTimeout is called, in ms. */
    static final int DEFAULT_HEARTBEAT_MS = 10_000;

    final String name;
    volatile ICrcpListener listener;
    volatile String authKey;
    volatile int heartbeatMs = DEFAULT_HEARTBEAT_MS;
    final List<ServiceState> services = new CopyOnWriteArrayList<>();
    final List<ConnectAttempt> attempts = new CopyOnWriteArrayList<>();
    private final Map<String, CrcpSession> sessions = new LinkedHashMap<>();

    CrcpState(String name) {
        this.name = name;
    }

    void addSession(CrcpSession s) {
        synchronized (sessions) {
            sessions.put(s.sid, s);
        }
    }

    /** Removes exactly this session (a newer one under the same id stays). */
    boolean removeSession(CrcpSession s) {
        synchronized (sessions) {
            return sessions.remove(s.sid, s);
        }
    }

    CrcpSession session(String sid) {
        if (sid == null) {
            return null;
        }
        synchronized (sessions) {
            return sessions.get(sid);
        }
    }

    /** The open sessions, oldest first. */
    List<CrcpSession> sessions() {
        synchronized (sessions) {
            return new ArrayList<>(sessions.values());
        }
    }

    ServiceState service(String id) {
        for (ServiceState s : services) {
            if (s.id != null && s.id.equals(id)) {
                return s;
            }
        }
        return null;
    }

    DeviceInfoState deviceInfo() {
        for (ServiceState s : services) {
            if (s instanceof DeviceInfoState) {
                return (DeviceInfoState) s;
            }
        }
        return null;
    }

    /** Runs an app callback on a thread of the stand-in's own, as the native side calls back. */
    static void callBack(String what, Runnable callback) {
        Thread t = new Thread(() -> guard(what, callback), "crcp-callback");
        t.setDaemon(true);
        t.start();
    }

    /** Runs an app callback on this thread; what it throws is logged, as it must not stop the stand-in. */
    static void guard(String what, Runnable callback) {
        try {
            callback.run();
        } catch (Throwable t) {
            Log.e(TAG, what + " threw", t);
            t.printStackTrace();
        }
    }

    /** Ends every session and pending connect without telling the app (between tests, and on release). */
    void closeAllQuietly() {
        for (ConnectAttempt a : attempts) {
            a.cancel();
        }
        for (CrcpSession s : sessions()) {
            s.closeQuietly();
        }
    }
}
