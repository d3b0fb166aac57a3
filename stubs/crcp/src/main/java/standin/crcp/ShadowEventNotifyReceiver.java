/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of EventNotifyReceiver's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.notify.receiver.EventNotifyListener;
import com.evrebex.maxhub.crcp.notify.receiver.EventNotifyReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Receives the board's event notifications (event_notify.receiver) and hands each to its listener, on the session's
 * reader thread.
 */
@Implements(value = EventNotifyReceiver.class, isInAndroidSdk = false)
public class ShadowEventNotifyReceiver {

    /** The native side of an EventNotifyReceiver. */
    static final class State extends ServiceState {
        State(Object[] args) {
            super(args);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            EventNotifyListener l = listener();
            if (Wire.EVENT.equals(msg.type()) && l != null) {
                String json = msg.str("json");
                CrcpState.guard("onRecvEvent", () -> l.onRecvEvent(session.sid, json));
            } else {
                super.onMessage(session, msg);
            }
        }
    }

    @RealObject
    private EventNotifyReceiver real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.EVENT_NOTIFY_RECEIVER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(EventNotifyListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
