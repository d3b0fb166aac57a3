/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of SessionAuditClient's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.audit.client.SessionAuditClient;
import com.evrebex.maxhub.crcp.audit.client.IAuditClientListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

import standin.board.Audit;
import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Session audit, the phone's side (session_audit.c): asks a session's board to share, to lock or unlock its screen
 * ({@link Audit}); the board's answers reach the listener. The board requires approval when it offers the property
 * {@link Audit#PROP} = "on".
 */
@Implements(value = SessionAuditClient.class, isInAndroidSdk = false)
public class ShadowSessionAuditClient {

    @RealObject
    private SessionAuditClient real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
    }

    /** The native side: hands the board's answers to the listener. */
    static final class State extends ServiceState {
        State(Object[] args) {
            super(args);
        }

        /** One client, one listener: the answers of all its sessions reach it one at a time. */
        @Override
        synchronized void onMessage(CrcpSession session, Wire.Msg msg) {
            IAuditClientListener l = listener();
            if (l == null || !Audit.TYPE.equals(msg.type())) {
                super.onMessage(session, msg);
                return;
            }
            String sid = session.sid;
            boolean ok = msg.bool("ok");
            switch (String.valueOf(msg.str("op"))) {
                case "apply":
                    CrcpState.guard("onRequest", () -> {
                        if (ok) {
                            l.onRequestAllowed(sid);
                        } else {
                            l.onRequestDenied(sid);
                        }
                    });
                    break;
                case "lock":
                    CrcpState.guard("onLocked", () -> l.onLocked(sid, ok));
                    break;
                case "unlock":
                    CrcpState.guard("onUnlocked", () -> l.onUnlocked(sid, ok));
                    break;
                default:
                    super.onMessage(session, msg);
            }
        }
    }

    @Implementation
    protected boolean supportSessionAudit(String sessionId) {
        CrcpSession s = session(sessionId);
        return s != null && s.services.contains(ServiceIds.SESSION_AUDIT_S) && "on".equals(s.props.get(Audit.PROP));
    }

    @Implementation
    protected boolean applyForShare(String sessionId) {
        return send(sessionId, "apply");
    }

    @Implementation
    protected boolean lock(String sessionId) {
        return send(sessionId, "lock");
    }

    @Implementation
    protected boolean unlock(String sessionId) {
        return send(sessionId, "unlock");
    }

    /** Sends the request to the session's board; false when there is no such session or it is gone. */
    private boolean send(String sessionId, String op) {
        CrcpSession s = session(sessionId);
        if (s == null || !s.services.contains(ServiceIds.SESSION_AUDIT_S)) {
            return false;
        }
        try {
            s.send(Wire.Msg.of(Audit.TYPE).put("svc", ServiceIds.SESSION_AUDIT_S).put("op", op));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private CrcpSession session(String sessionId) {
        ServiceState st = NativeHandles.of(real);
        CrcpState crcp = st == null ? null : st.crcp;
        return crcp == null ? null : crcp.session(sessionId);
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_SESSION_AUDIT;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(IAuditClientListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
