/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of RemoteTouchClient's native methods.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.input.client.EncoderManager;
import com.evrebex.maxhub.crcp.input.client.ITouchClientListener;
import com.evrebex.maxhub.crcp.input.client.RemoteTouchClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Touches and keys to the board (remote_input.c): start/stop open and close touch with a session's board, which
 * answers with touch_started/touch_stopped (the listener's onStart/onStop). Its EncoderManager's encoders send
 * touches only to a session whose touch is open.
 */
@Implements(value = RemoteTouchClient.class, isInAndroidSdk = false)
public class ShadowRemoteTouchClient {

    /** The native side of a RemoteTouchClient: the sessions whose touch is open. */
    static final class State extends ServiceState {
        final Set<String> started = ConcurrentHashMap.newKeySet();

        State(EncoderManager encoderManager) {
            super(encoderManager);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            ITouchClientListener l = listener();
            if ("touch_started".equals(msg.type())) {
                if (msg.bool("ok")) {
                    started.add(session.sid);
                }
                if (l != null) {
                    CrcpState.guard("onStart", () -> l.onStart(session.sid, msg.bool("ok")));
                }
            } else if ("touch_stopped".equals(msg.type())) {
                started.remove(session.sid);
                if (l != null) {
                    CrcpState.guard("onStop", () -> l.onStop(session.sid));
                }
            } else {
                super.onMessage(session, msg);
            }
        }

        /** Sends a touch message to a session whose touch is open; false when it is not. */
        boolean sendTouch(String sid, Wire.Msg msg) {
            CrcpSession s = crcp == null ? null : crcp.session(sid);
            if (s == null || !started.contains(sid)) {
                Log.w(TAG, "touch " + msg.str("action") + " dropped: touch of session " + sid + " is not open");
                return false;
            }
            s.conn.sendQuietly(msg.put("svc", ServiceIds.REMOTE_INPUT_S));
            return true;
        }
    }

    @RealObject
    private RemoteTouchClient real;

    @Implementation
    protected static long createNativeInstance(EncoderManager encoderManager) {
        State st = new State(encoderManager);
        ShadowEncoderManager.State manager = NativeHandles.of(encoderManager);
        if (manager != null) {
            manager.client = st;
        }
        return NativeHandles.put(st);
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_REMOTE_TOUCH;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(ITouchClientListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    @Implementation
    protected void start(String id) {
        send(id, "touch_start");
    }

    /** Closes touch when it is open. */
    @Implementation
    protected void stop(String id) {
        State st = NativeHandles.of(real);
        if (st != null && id != null && st.started.contains(id)) {
            send(id, "touch_stop");
        }
    }

    /** An old-version remote is a board that says so in its properties ("remoteVersion" = "1"). */
    @Implementation
    protected boolean isOldVersionRemote(String id) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(id);
        return s != null && "1".equals(s.props.get("remoteVersion"));
    }

    private void send(String sid, String type) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sid);
        if (s == null) {
            Log.w(ServiceState.TAG, type + ": no session " + sid);
            return;
        }
        s.conn.sendQuietly(Wire.Msg.of(type).put("svc", ServiceIds.REMOTE_INPUT_S));
    }
}
