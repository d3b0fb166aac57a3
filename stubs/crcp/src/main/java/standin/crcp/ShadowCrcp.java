/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of Crcp's native methods: the session layer, carried over TCP to the board stand-in.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.ConnectCallback;
import com.evrebex.maxhub.crcp.Crcp;
import com.evrebex.maxhub.crcp.ICrcpListener;
import com.evrebex.maxhub.crcp.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;

/**
 * connect opens a TCP connection to the given address and port and carries the session over it (protocol:
 * standin.board.Wire); the board's welcome brings the session id and its services. Callbacks (ConnectCallback,
 * ICrcpListener) come on the stand-in's own threads.
 */
@Implements(value = Crcp.class, isInAndroidSdk = false)
public class ShadowCrcp {

    private static final String TAG = ServiceState.TAG;

    @RealObject
    private Crcp real;

    @Implementation
    protected static long createNativeInstance(String name) {
        return NativeHandles.put(new CrcpState(name));
    }

    @Implementation
    protected void releaseNativeInstance() {
        CrcpState st = state();
        if (st != null) {
            st.closeAllQuietly();
        }
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(ICrcpListener listener) {
        state().listener = listener;
    }

    /** Registers the service under its id; its messages are routed to it, its id goes into each hello. */
    @Implementation
    protected void addServiceToNative(Service service) {
        CrcpState st = state();
        ServiceState ss = NativeHandles.of(service);
        if (ss == null) {
            Log.w(TAG, "addService: " + service.getClass().getName() + " has no native side in the stand-in");
            return;
        }
        ss.id = service.getId();
        ss.crcp = st;
        if (!st.services.contains(ss)) {
            st.services.add(ss);
        }
    }

    @Implementation
    protected void connect(String address, int port, ConnectCallback callback) {
        new ConnectAttempt(state(), address, port, callback).start();
    }

    /** Stops the pending connects; open sessions stay. */
    @Implementation
    protected void cancel() {
        for (ConnectAttempt a : state().attempts) {
            a.cancel();
        }
    }

    @Implementation
    protected String[] getAllSessions() {
        List<CrcpSession> sessions = state().sessions();
        String[] ids = new String[sessions.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = sessions.get(i).sid;
        }
        return ids;
    }

    @Implementation
    protected boolean closeSession(String sid) {
        CrcpSession s = state().session(sid);
        if (s == null) {
            return false;
        }
        s.closeByApp();
        return true;
    }

    /** The board's services in that session; none for an unknown session. */
    @Implementation
    protected String[] getAvailableServices(String sid) {
        CrcpSession s = state().session(sid);
        return s == null ? new String[0] : s.services.toArray(new String[0]);
    }

    /** In milliseconds (CrcpManager passes 13 * 1000); applies to sessions opened from then on; 0 turns it off. */
    @Implementation
    protected void setHeartBeatTimeout(int timeoutMs) {
        state().heartbeatMs = timeoutMs;
    }

    @Implementation
    protected void setAuthKey(String authKey) {
        state().authKey = authKey;
    }

    /**
     * Ends every session and pending connect of every Crcp without callbacks into the app: for a test's teardown
     * (Robolectric does not reset custom shadows by itself), so no board outlives its test inside the app.
     */
    public static void reset() {
        for (CrcpState st : NativeHandles.all(CrcpState.class)) {
            st.closeAllQuietly();
        }
    }

    private CrcpState state() {
        CrcpState st = NativeHandles.of(real);
        if (st == null) {
            throw new IllegalStateException("Crcp used after release");
        }
        return st;
    }
}
