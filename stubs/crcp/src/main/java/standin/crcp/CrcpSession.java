/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file is one open session with a board.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.ErrorCode;
import com.evrebex.maxhub.crcp.ICrcpListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.board.Wire;

/**
 * An open session over its socket ({@link Wire}). Its reader thread hands service messages to the service named
 * by "svc"; its heartbeat thread pings and watches for silence. It ends once: closed by the app (the listener gets
 * onDisconnected), by the board's bye (onDisconnected), or by a broken connection or lost heartbeat (onError, then
 * onDisconnected, as CrcpManager expects of the native side).
 */
final class CrcpSession {

    static final String TAG = ServiceState.TAG;

    final CrcpState crcp;
    final String sid;
    final Wire.Conn conn;
    /** The board's services and properties, from its welcome. */
    final List<String> services;
    final Map<String, String> props;
    private final int heartbeatMs;
    private final AtomicBoolean ended = new AtomicBoolean();
    private volatile long lastReceived = System.currentTimeMillis();

    CrcpSession(CrcpState crcp, String sid, Wire.Conn conn, List<String> services, Map<String, String> props,
            int heartbeatMs) {
        this.crcp = crcp;
        this.sid = sid;
        this.conn = conn;
        this.services = Collections.unmodifiableList(services);
        this.props = props;
        this.heartbeatMs = heartbeatMs;
    }

    /** Starts reading, and the heartbeat when there is one. */
    void start() throws IOException {
        conn.setReadTimeout(0);
        Thread reader = new Thread(this::readLoop, "crcp-session-" + sid);
        reader.setDaemon(true);
        reader.start();
        if (heartbeatMs > 0) {
            Thread beat = new Thread(this::heartbeatLoop, "crcp-heartbeat-" + sid);
            beat.setDaemon(true);
            beat.start();
        }
    }

    boolean isOpen() {
        return !ended.get();
    }

    void send(Wire.Msg msg) throws IOException {
        conn.send(msg);
    }

    /** Closed by the app: the board gets a bye, the listener onDisconnected. */
    void closeByApp() {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        crcp.removeSession(this);
        conn.sendQuietly(Wire.Msg.of(Wire.BYE).put("reason", "closeSession"));
        conn.close();
        Log.i(TAG, "session " + sid + " closed");
        ICrcpListener l = crcp.listener;
        if (l != null) {
            CrcpState.callBack("onDisconnected", () -> l.onDisconnected(sid));
        }
    }

    /** Ends without telling the app. */
    void closeQuietly() {
        if (ended.compareAndSet(false, true)) {
            crcp.removeSession(this);
            conn.sendQuietly(Wire.Msg.of(Wire.BYE).put("reason", "reset"));
            conn.close();
        }
    }

    /** Ended from the board's side or by the connection; errorCode 0 for an orderly bye. */
    private void endByPeer(int errorCode, String why) {
        if (!ended.compareAndSet(false, true)) {
            return;
        }
        crcp.removeSession(this);
        conn.close();
        Log.i(TAG, "session " + sid + " ended: " + why);
        ICrcpListener l = crcp.listener;
        if (l == null) {
            return;
        }
        if (errorCode != ErrorCode.SUCCESS) {
            CrcpState.guard("onError", () -> l.onError(sid, errorCode));
        }
        CrcpState.guard("onDisconnected", () -> l.onDisconnected(sid));
    }

    private void readLoop() {
        try {
            while (true) {
                Wire.Msg m = conn.read();
                if (m == null) {
                    endByPeer(ErrorCode.CRCP_CLOSED_CONNECTION, "connection closed without bye");
                    return;
                }
                lastReceived = System.currentTimeMillis();
                String type = m.type();
                if (Wire.PING.equals(type)) {
                    conn.send(Wire.Msg.of(Wire.PONG));
                } else if (Wire.PONG.equals(type)) {
                    // heartbeat answer: lastReceived is all it brings
                } else if (Wire.BYE.equals(type)) {
                    endByPeer(ErrorCode.SUCCESS, "board said bye" + (m.str("reason") != null ? " (" + m.str("reason") + ")" : ""));
                    return;
                } else {
                    ServiceState service = crcp.service(m.str("svc"));
                    if (service != null) {
                        service.onMessage(this, m);
                    } else {
                        Log.w(TAG, "session " + sid + ": no service for " + m);
                    }
                }
            }
        } catch (IOException e) {
            if (!ended.get()) {
                endByPeer(ErrorCode.CRCP_BROKEN_CONNECTION, e.toString());
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "session " + sid + ": a message failed", e);
            endByPeer(ErrorCode.CRCP_ILLEGAL_MESSAGE, e.toString());
        }
    }

    /**
     * Pings a few times per timeout. A silence longer than two pings is reported through
     * onHeartBeatLostDurationChanged (and 0 once the board is heard again); a silence of the whole timeout ends the
     * session with CRCP_LOST_HEART_BEAT.
     */
    private void heartbeatLoop() {
        int interval = Math.max(200, heartbeatMs / 4);
        int reported = 0;
        while (!ended.get()) {
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                return;
            }
            if (ended.get()) {
                return;
            }
            long silence = System.currentTimeMillis() - lastReceived;
            if (silence >= heartbeatMs) {
                endByPeer(ErrorCode.CRCP_LOST_HEART_BEAT, "no answer for " + silence + " ms");
                return;
            }
            ICrcpListener l = crcp.listener;
            int lost = silence > 2L * interval ? (int) silence : 0;
            if (l != null && lost != reported) {
                reported = lost;
                CrcpState.guard("onHeartBeatLostDurationChanged", () -> l.onHeartBeatLostDurationChanged(sid, lost));
            }
            conn.sendQuietly(Wire.Msg.of(Wire.PING));
        }
    }
}
