/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadows of the library's Java classes; this file is one Crcp.connect.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.ConnectCallback;
import com.evrebex.maxhub.crcp.ErrorCode;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.board.Wire;

/**
 * One connect on its own thread: the TCP connection to the address the app derived from the user's input, the
 * hello, the board's safe-mode question if it has one, and the welcome that opens the session. The callback gets
 * onConnected(sid, the board's services) or onError(code): a refused or unreachable address is
 * CRCP_CONNECT_ERROR, as on a phone. A cancelled attempt calls back no more.
 */
final class ConnectAttempt {

    static final String TAG = ServiceState.TAG;

    static final int CONNECT_TIMEOUT_MS = 5_000;
    /** The board must answer the hello within this time. */
    static final int HANDSHAKE_MS = 10_000;
    /** While the user is asked for the safe-mode code (the app allows 65 s), plus a margin. */
    static final int SAFE_MODE_WAIT_MS = 70_000;
    /** How long a check waits for the board's verdict on a code. */
    static final int SAFE_RESULT_WAIT_MS = 10_000;

    private final CrcpState crcp;
    private final String address;
    private final int port;
    private final ConnectCallback callback;
    private final BlockingQueue<Boolean> safeResults = new LinkedBlockingQueue<>();
    private volatile boolean cancelled;
    private volatile Socket socket;
    private volatile Wire.Conn conn;
    private volatile boolean safeModeAsked;
    private long checkerHandle;

    ConnectAttempt(CrcpState crcp, String address, int port, ConnectCallback callback) {
        this.crcp = crcp;
        this.address = address;
        this.port = port;
        this.callback = callback;
    }

    void start() {
        crcp.attempts.add(this);
        Thread t = new Thread(this::run, "crcp-connect-" + address + ":" + port);
        t.setDaemon(true);
        t.start();
    }

    /** Stops the attempt; the app hears nothing more from it. */
    void cancel() {
        cancelled = true;
        close();
    }

    /** SafeModeCodeChecker.check: sends the code, waits for the board's verdict. */
    boolean checkSafeModeCode(int code) {
        Wire.Conn c = conn;
        if (c == null || c.isClosed() || cancelled) {
            return false;
        }
        try {
            safeResults.clear();
            c.send(Wire.Msg.of(Wire.SAFE_CODE).put("code", code));
            Boolean ok = safeResults.poll(SAFE_RESULT_WAIT_MS, TimeUnit.MILLISECONDS);
            return ok != null && ok;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void run() {
        boolean connected = false;
        try {
            if (address == null || address.isEmpty() || port <= 0 || port > 65535) {
                fail(ErrorCode.CRCP_CONNECT_ERROR, "bad address " + address + ":" + port);
                return;
            }
            Socket s = new Socket();
            socket = s;
            if (cancelled) {
                close();
                return;
            }
            InetSocketAddress to = new InetSocketAddress(address, port);
            if (to.isUnresolved()) {
                throw new UnknownHostException(address);
            }
            s.connect(to, CONNECT_TIMEOUT_MS);
            connected = true;
            Wire.Conn c = new Wire.Conn(s);
            conn = c;
            boolean safeMode = callback != null && callback.isSafeModeNeeded();
            c.send(hello(safeMode));
            c.setReadTimeout(HANDSHAKE_MS);
            while (!cancelled) {
                Wire.Msg m = c.read();
                if (m == null) {
                    fail(ErrorCode.CRCP_CLOSED_CONNECTION, "board closed the connection before its welcome");
                    return;
                }
                String type = m.type();
                if (Wire.WELCOME.equals(type)) {
                    open(c, m);
                    return;
                } else if (Wire.REFUSE.equals(type)) {
                    fail(m.num("code", ErrorCode.CRCP_CONNECT_ERROR), "refused: " + m.str("reason"));
                    return;
                } else if (Wire.SAFE_REQUEST.equals(type)) {
                    askForSafeModeCode(c);
                } else if (Wire.SAFE_RESULT.equals(type)) {
                    safeResults.offer(m.bool("ok"));
                } else if (Wire.PING.equals(type)) {
                    c.send(Wire.Msg.of(Wire.PONG));
                } else {
                    Log.w(TAG, "connect " + address + ":" + port + ": unexpected " + m);
                }
            }
        } catch (SocketTimeoutException e) {
            if (!connected) {
                fail(ErrorCode.CRCP_CONNECT_TIMEOUT, "no connection in time");
            } else if (safeModeAsked) {
                fail(ErrorCode.CRCP_SAFE_MODE_REQUEST_TIMEOUT, "no safe-mode answer in time");
            } else {
                fail(ErrorCode.CRCP_RECEIVE_TIMEOUT, "no welcome in time");
            }
        } catch (IOException e) {
            fail(connected ? ErrorCode.CRCP_BROKEN_CONNECTION : ErrorCode.CRCP_CONNECT_ERROR, e.toString());
        } finally {
            crcp.attempts.remove(this);
            releaseChecker();
        }
    }

    private Wire.Msg hello(boolean safeMode) {
        JsonArray services = new JsonArray();
        for (ServiceState s : crcp.services) {
            if (s.id != null) {
                services.add(s.id);
            }
        }
        JsonObject props = new JsonObject();
        DeviceInfoState info = crcp.deviceInfo();
        if (info != null) {
            info.props().forEach(props::addProperty);
        }
        return Wire.Msg.of(Wire.HELLO)
                .put("v", Wire.VERSION)
                .put("id", crcp.name)
                .put("auth", crcp.authKey)
                .put("safeMode", safeMode)
                .put("heartbeat", Math.max(crcp.heartbeatMs, 0))
                .put("services", services)
                .put("props", props);
    }

    /** The board wants its safe-mode code: the app asks its user on a thread of its own and calls check. */
    private void askForSafeModeCode(Wire.Conn c) throws IOException {
        safeModeAsked = true;
        c.setReadTimeout(SAFE_MODE_WAIT_MS);
        if (checkerHandle == 0) {
            checkerHandle = NativeHandles.put(this);
        }
        ConnectCallback.SafeModeCodeChecker checker = new ConnectCallback.SafeModeCodeChecker(checkerHandle);
        if (callback != null) {
            CrcpState.callBack("requestSafeModeCode", () -> callback.requestSafeModeCode(checker));
        }
    }

    private void open(Wire.Conn c, Wire.Msg welcome) throws IOException {
        String sid = welcome.str("sid");
        List<String> services = new ArrayList<>();
        JsonElement list = welcome.body.get("services");
        if (list != null && list.isJsonArray()) {
            for (JsonElement e : list.getAsJsonArray()) {
                services.add(e.getAsString());
            }
        }
        Map<String, String> props = new LinkedHashMap<>();
        JsonElement p = welcome.body.get("props");
        if (p != null && p.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject().entrySet()) {
                props.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
            }
        }
        CrcpSession session = new CrcpSession(crcp, sid, c, services, props, Math.max(crcp.heartbeatMs, 0));
        crcp.addSession(session);
        crcp.attempts.remove(this);
        if (cancelled) {
            session.closeQuietly();
            return;
        }
        session.start();
        Log.i(TAG, "session " + sid + " open with " + address + ":" + port + ", services " + services);
        if (callback != null) {
            String[] names = services.toArray(new String[0]);
            CrcpState.guard("onConnected", () -> callback.onConnected(sid, names));
        }
    }

    private void fail(int code, String why) {
        close();
        if (cancelled) {
            return;
        }
        Log.i(TAG, "connect " + address + ":" + port + " failed (" + code + "): " + why);
        if (callback != null) {
            CrcpState.guard("onError", () -> callback.onError(code));
        }
    }

    private void close() {
        Wire.Conn c = conn;
        if (c != null) {
            c.close();
        }
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void releaseChecker() {
        if (checkerHandle != 0) {
            NativeHandles.remove(checkerHandle);
        }
    }
}
