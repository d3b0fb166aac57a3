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

/**
 * Session audit, the phone's side (session_audit.c): created, named and given its listener.
 */
@Implements(value = SessionAuditClient.class, isInAndroidSdk = false)
public class ShadowSessionAuditClient {

    @RealObject
    private SessionAuditClient real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new ServiceState(args));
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
