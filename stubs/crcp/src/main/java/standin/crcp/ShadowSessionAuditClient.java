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

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Session audit, the phone's side (session_audit.c): asks the board's session_audit.s to share (audit_apply), to lock
 * and to unlock; the board's answers (audit_answer, audit_locked, audit_unlocked) reach the listener.
 */
@Implements(value = SessionAuditClient.class, isInAndroidSdk = false)
public class ShadowSessionAuditClient {

    /** The native side of a SessionAuditClient: hands the board's answers to the listener. */
    static final class State extends ServiceState {
        State(Object[] args) {
            super(args);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            IAuditClientListener l = listener();
            String sid = session.sid;
            boolean ok = msg.bool("ok");
            if (l == null) {
                super.onMessage(session, msg);
            } else if ("audit_answer".equals(msg.type())) {
                CrcpState.guard("audit answer", () -> {
                    if (ok) {
                        l.onRequestAllowed(sid);
                    } else {
                        l.onRequestDenied(sid);
                    }
                });
            } else if ("audit_locked".equals(msg.type())) {
                CrcpState.guard("onLocked", () -> l.onLocked(sid, ok));
            } else if ("audit_unlocked".equals(msg.type())) {
                CrcpState.guard("onUnlocked", () -> l.onUnlocked(sid, ok));
            } else {
                super.onMessage(session, msg);
            }
        }
    }

    @RealObject
    private SessionAuditClient real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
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

    /** True when the session's board offers session_audit.s. */
    @Implementation
    protected boolean supportSessionAudit(String sessionId) {
        CrcpSession s = session(sessionId);
        return s != null && s.services.contains(ServiceIds.SESSION_AUDIT_S);
    }

    @Implementation
    protected boolean applyForShare(String sessionId) {
        return ask(sessionId, "audit_apply");
    }

    @Implementation
    protected boolean lock(String sessionId) {
        return ask(sessionId, "audit_lock");
    }

    @Implementation
    protected boolean unlock(String sessionId) {
        return ask(sessionId, "audit_unlock");
    }

    /** Sends the request; false when there is no such session or it could not be sent. */
    private boolean ask(String sessionId, String type) {
        CrcpSession s = session(sessionId);
        if (s == null) {
            return false;
        }
        try {
            s.send(Wire.Msg.of(type).put("svc", ServiceIds.SESSION_AUDIT_S));
            return true;
        } catch (java.io.IOException e) {
            return false;
        }
    }

    private CrcpSession session(String sessionId) {
        ServiceState st = NativeHandles.of(real);
        CrcpState crcp = st == null ? null : st.crcp;
        return crcp == null ? null : crcp.session(sessionId);
    }
}
