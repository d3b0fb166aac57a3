/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of EventNotifySender's native methods.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.notify.sender.EventNotifySender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Sends event notifications (event_notify.sender) to the board's event_notify.receiver.
 */
@Implements(value = EventNotifySender.class, isInAndroidSdk = false)
public class ShadowEventNotifySender {

    @RealObject
    private EventNotifySender real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new ServiceState(args));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.EVENT_NOTIFY_SENDER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    /** Sends the event to the board of that session; dropped (and logged) when there is no such session. */
    @Implementation
    protected void sendEvent(String sessionId, String json) {
        ServiceState st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sessionId);
        if (s == null) {
            Log.w(ServiceState.TAG, "sendEvent: no session " + sessionId);
            return;
        }
        s.conn.sendQuietly(Wire.Msg.of(Wire.EVENT).put("svc", ServiceIds.EVENT_NOTIFY_RECEIVER).put("json", json));
    }
}
