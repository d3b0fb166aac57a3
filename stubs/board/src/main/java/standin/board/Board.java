/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * Plain Java + Gson, no Android: it runs inside the start and the tests, and as its own program (BoardMain).
 */
package standin.board;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A board: listens on a TCP port of this machine, takes sessions from the crcp stand-in (see {@link Wire} for the
 * protocol), reports its services and properties, and records what arrives in its log. Its QR content and pin
 * ({@link AirCode}) lead to the address it listens on.
 *
 * <pre>
 * Board b = Board.start(Board.Options.parse("--name", "Room 1"));
 * b.qrContent(); b.pin(); b.port(); b.log(); b.closeSession(sid); b.stop();
 * </pre>
 */
public final class Board {

    /** A phone must say hello within this time. */
    private static final int HANDSHAKE_MS = 10_000;
    /** How long the board waits for a safe-mode code (the app gives its user 65 s). */
    private static final int SAFE_MODE_WAIT_MS = 65_000;

    /** Handles one message type arriving in a session; later jobs register theirs with {@link #on}. */
    public interface Handler {
        void handle(Session session, Wire.Msg msg) throws IOException;
    }

    /** How the board is set up: its address, codes, name, OS, properties and services. */
    public static final class Options {
        /** The address it listens on and puts into its QR and pin. */
        public String ip = "127.0.0.1";
        /** 0: a free port. */
        public int port = 0;
        /** Its address on its own AP, for the QR; null: the same as ip; "": none. */
        public String apIp;
        /** Its AP, for the QR; null leaves it out. */
        public String ssid = "BoardAP";
        public String password = "boardpass";
        /** Its device id, the start of its session ids; null: "board-" + port. */
        public String id;
        /** null: its id. */
        public String name;
        /** null: the same as name. */
        public String user;
        public String os = "Android";
        public String osVersion = "11";
        public String arch = "arm64-v8a";
        /** More properties offered to the phone (they win over the ones above). */
        public final Map<String, String> props = new LinkedHashMap<>();
        /** The services it offers. */
        public final List<String> services = new ArrayList<>(ServiceIds.BOARD_DEFAULT);
        /** Auth keys accepted besides the QR key and its pin (e.g. a link code it registered). */
        public final List<String> authKeys = new ArrayList<>();
        /** When set, a phone must give this safe-mode code before its session opens. */
        public Integer safeCode;
        /** Where files that phones send are written; null: a folder board-PORT in the temp folder. */
        public File dir;
        /** Whether the board refuses the files a phone offers, and how long it takes to answer. */
        public boolean refuseFiles;
        public int fileDelayMs;
        /** When set ("allow" or "deny"), sharing needs approval and its person answers so ({@link Audit}). */
        public String approval;
        /** Its Bluetooth address, when it has an A2DP speaker: offered as BluetoothMacAddress ({@link BluetoothNotice}). */
        public String bluetooth;
        /** Its screen size: the size it asks mirrored video at. */
        public int screenWidth = 1920;
        public int screenHeight = 1080;
        /** When set, another controller of this name holds remote control of the board. */
        public String controlledBy;
        /** Where log lines are echoed as they come ("[board] ..."); null: only kept in {@link #log()}. */
        public PrintStream out;

        public static String usage() {
            return "options: --ip ADDR (127.0.0.1) --port N (0: free) --ap-ip ADDR (\"\": none) --ssid S"
                    + " --password S --id ID --name NAME --user NAME --os NAME --os-version V --arch A"
                    + " --prop KEY=VALUE (repeat) --services a,b,c --auth KEY (repeat) --safe-code N"
                    + " --dir DIR --files accept|refuse --file-delay MS --approval allow|deny"
                    + " --bluetooth MAC (listens on port 7434 too) --screen WxH (1920x1080)"
                    + " --controlled-by NAME";
        }

        /** Options from a command line: "--name X" or "--name=X". */
        public static Options parse(String... args) {
            Options o = new Options();
            for (int i = 0; i < args.length; i++) {
                String opt = args[i];
                String value;
                int eq = opt.indexOf('=');
                if (opt.startsWith("--") && eq > 0) {
                    value = opt.substring(eq + 1);
                    opt = opt.substring(0, eq);
                } else if (i + 1 < args.length) {
                    value = args[++i];
                } else {
                    throw new IllegalArgumentException("missing value for " + opt + "\n" + usage());
                }
                switch (opt) {
                    case "--ip": o.ip = value; break;
                    case "--port": o.port = Integer.parseInt(value); break;
                    case "--ap-ip": o.apIp = value; break;
                    case "--ssid": o.ssid = value; break;
                    case "--password": o.password = value; break;
                    case "--id": o.id = value; break;
                    case "--name": o.name = value; break;
                    case "--user": o.user = value; break;
                    case "--os": o.os = value; break;
                    case "--os-version": o.osVersion = value; break;
                    case "--arch": o.arch = value; break;
                    case "--prop": {
                        int at = value.indexOf('=');
                        if (at <= 0) {
                            throw new IllegalArgumentException("--prop wants KEY=VALUE, got " + value);
                        }
                        o.props.put(value.substring(0, at), value.substring(at + 1));
                        break;
                    }
                    case "--services":
                        o.services.clear();
                        for (String s : value.split(",")) {
                            if (!s.trim().isEmpty()) {
                                o.services.add(s.trim());
                            }
                        }
                        break;
                    case "--auth": o.authKeys.add(value); break;
                    case "--safe-code": o.safeCode = Integer.parseInt(value); break;
                    case "--dir": o.dir = new File(value); break;
                    case "--files": o.refuseFiles = value.equals("refuse"); break;
                    case "--file-delay": o.fileDelayMs = Integer.parseInt(value); break;
                    case "--approval":
                        if (!value.equals("allow") && !value.equals("deny")) {
                            throw new IllegalArgumentException("--approval wants allow or deny, got " + value);
                        }
                        o.approval = value;
                        break;
                    case "--bluetooth": o.bluetooth = value; break;
                    case "--screen": {
                        String[] wh = value.split("x");
                        o.screenWidth = Integer.parseInt(wh[0]);
                        o.screenHeight = Integer.parseInt(wh[1]);
                        break;
                    }
                    case "--controlled-by": o.controlledBy = value; break;
                    default:
                        throw new IllegalArgumentException("unknown option " + opt + "\n" + usage());
                }
            }
            return o;
        }
    }

    /** One phone's session with this board. */
    public final class Session {
        private final String sid;
        private final Wire.Conn conn;
        private final String phoneId;
        private final List<String> phoneServices;
        private final Map<String, String> phoneProps = Collections.synchronizedMap(new LinkedHashMap<>());
        private volatile boolean closedByBoard;

        Session(String sid, Wire.Conn conn, String phoneId, List<String> phoneServices) {
            this.sid = sid;
            this.conn = conn;
            this.phoneId = phoneId;
            this.phoneServices = phoneServices;
        }

        public String sid() {
            return sid;
        }

        public void send(Wire.Msg msg) throws IOException {
            conn.send(msg);
        }
    }

    private final Options options;
    private final ServerSocket server;
    private final String id;
    private final String name;
    private final String qr;
    private final String pin;
    private final Map<String, String> props = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<String> log = new ArrayList<>();
    private final AtomicInteger sessionCount = new AtomicInteger();
    private final Thread acceptThread;
    private volatile HttpServer bluetoothNotice;
    private volatile boolean stopped;
    private final BoardFiles files;
    private final MirrorSink mirror;
    private final RemoteScreen remote;

    private Board(Options options, ServerSocket server) {
        this.options = options;
        this.server = server;
        int port = server.getLocalPort();
        this.id = options.id != null ? options.id : "board-" + port;
        String apIp = options.apIp == null ? options.ip : (options.apIp.isEmpty() ? null : options.apIp);
        this.qr = AirCode.qr(apIp, options.ip, port, options.ssid, options.password);
        this.pin = AirCode.pin(options.ip, port);
        this.name = options.name != null ? options.name : id;
        props.put("deviceName", name);
        props.put("userName", options.user != null ? options.user : name);
        props.put("osName", options.os);
        props.put("osVersion", options.osVersion);
        props.put("arch", options.arch);
        if (options.approval != null) {
            props.put(Audit.PROP, "on");
        }
        if (options.bluetooth != null) {
            props.put("BluetoothMacAddress", options.bluetooth);
        }
        props.putAll(options.props);
        mirror = new MirrorSink(this, options.screenWidth, options.screenHeight,
                options.dir != null ? options.dir : new File(System.getProperty("java.io.tmpdir"), "board-" + port));
        remote = new RemoteScreen(this, options.controlledBy);
        acceptThread = new Thread(this::acceptLoop, "board-accept-" + port);
        acceptThread.setDaemon(true);
        new BoardCast(this).install();
        files = new BoardFiles(this, options);
        files.install();
    }

    /** Starts a board listening on options.ip:options.port. */
    public static Board start(Options options) throws IOException {
        ServerSocket server = new ServerSocket(options.port, 50, InetAddress.getByName(options.ip));
        Board board = new Board(options, server);
        board.log("listening on " + options.ip + ":" + board.port() + " as " + board.id
                + ", services " + options.services);
        Audit.install(board, options.approval);
        if (options.bluetooth != null) {
            try {
                board.bluetoothNotice = BluetoothNotice.start(board, options.ip, board.name);
            } catch (IOException e) {
                server.close();
                throw e;
            }
        }
        board.acceptThread.start();
        return board;
    }

    public String qrContent() {
        return qr;
    }

    public String pin() {
        return pin;
    }

    public int port() {
        return server.getLocalPort();
    }

    public String ip() {
        return options.ip;
    }

    public String id() {
        return id;
    }

    /** File transfer: {@link BoardFiles#offer} offers files to a phone. */
    public BoardFiles files() {
        return files;
    }

    public String name() {
        return name;
    }

    /** Its Bluetooth address, or null when it has no Bluetooth speaker. */
    public String bluetoothMac() {
        return options.bluetooth;
    }

    /**
     * The TXT attributes it advertises with on the network (NSD type "_maxhubmobile._tcp.", its name as service
     * name): pin_code is its pin in Base64; nsdIsClose is "true" once it no longer offers its pin.
     */
    public Map<String, String> nsdTxt(boolean closed) {
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("pin_code", Base64.getEncoder().encodeToString(pin.getBytes(StandardCharsets.UTF_8)));
        txt.put("nsdIsClose", String.valueOf(closed));
        return txt;
    }

    /** Its side of screen mirroring, mirror audio and share audits. */
    public MirrorSink mirror() {
        return mirror;
    }

    /** The ids of the open sessions. */
    public List<String> sessions() {
        return new ArrayList<>(sessions.keySet());
    }

    public Session session(String sid) {
        return sessions.get(sid);
    }

    /**
     * Handles the message type from now on, in every session (replacing any handler it had); "SERVICE/TYPE" handles
     * the type only where it is addressed to that service of the board's.
     */
    public void on(String type, Handler handler) {
        handlers.put(type, handler);
    }

    /** A copy of the log so far. */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** Waits until a log line contains text; false when the time is up first. */
    public boolean waitForLog(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            int seen = 0;
            while (true) {
                for (; seen < log.size(); seen++) {
                    if (log.get(seen).contains(text)) {
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                log.wait(left);
            }
        }
    }

    /** Closes a session from the board's side (the phone is told); false when there is no such session. */
    public boolean closeSession(String sid) {
        Session s = sessions.remove(sid);
        if (s == null) {
            return false;
        }
        s.closedByBoard = true;
        s.conn.sendQuietly(Wire.Msg.of(Wire.BYE).put("reason", "closed by board"));
        s.conn.close();
        log("session " + sid + " closed by board");
        return true;
    }

    /** The board goes away (switched off, out of range): each session's connection breaks without a bye. */
    public void drop() {
        stopped = true;
        for (Session s : new ArrayList<>(sessions.values())) {
            sessions.remove(s.sid, s);
            s.conn.close();
        }
        try {
            server.close();
        } catch (IOException ignored) {
            // gone anyway
        }
        log("dropped off");
    }

    /** Closes every session (each phone is told) and stops listening. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (String sid : sessions()) {
            closeSession(sid);
        }
        try {
            server.close();
        } catch (IOException ignored) {
            // stopping anyway
        }
        if (bluetoothNotice != null) {
            bluetoothNotice.stop(0);
        }
        try {
            acceptThread.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        log("stopped");
    }

    public void log(String line) {
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
        PrintStream out = options.out;
        if (out != null) {
            out.println("[board] " + line);
            out.flush();
        }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket socket = server.accept();
                Thread t = new Thread(() -> serve(socket), "board-session-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!stopped) {
                    log("accept failed: " + e);
                }
                return;
            }
        }
    }

    private Set<String> acceptedKeys() {
        Set<String> keys = new LinkedHashSet<>(options.authKeys);
        keys.add(AirCode.QR_AUTH_KEY);
        if (pin != null) {
            keys.add(pin);
        }
        return keys;
    }

    private void serve(Socket socket) {
        Wire.Conn conn;
        try {
            conn = new Wire.Conn(socket);
        } catch (IOException e) {
            log("connection failed: " + e);
            return;
        }
        String from = conn.peer();
        Session session = null;
        try {
            conn.setReadTimeout(HANDSHAKE_MS);
            Wire.Msg hello = conn.read();
            if (hello == null) {
                log("connection from " + from + " closed before hello");
                return;
            }
            if (!Wire.HELLO.equals(hello.type())) {
                refuse(conn, from, Wire.ERR_ILLEGAL_MESSAGE, "expected hello, got " + hello.type());
                return;
            }
            if (hello.num("v", 0) != Wire.VERSION) {
                refuse(conn, from, Wire.ERR_INCOMPATIBLE_VERSION, "protocol version " + hello.num("v", 0));
                return;
            }
            if (!acceptedKeys().contains(hello.str("auth"))) {
                refuse(conn, from, Wire.ERR_WRONG_AUTH_KEY, "wrong auth key " + hello.str("auth"));
                return;
            }
            if (options.safeCode != null && !checkSafeMode(conn, from, hello)) {
                return;
            }
            String sid = id + "-" + sessionCount.incrementAndGet();
            session = new Session(sid, conn, hello.str("id"), strings(hello.body.get("services")));
            JsonElement phoneProps = hello.body.get("props");
            if (phoneProps != null && phoneProps.isJsonObject()) {
                for (Map.Entry<String, JsonElement> e : phoneProps.getAsJsonObject().entrySet()) {
                    session.phoneProps.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
                }
            }
            sessions.put(sid, session);
            JsonArray services = new JsonArray();
            options.services.forEach(services::add);
            JsonObject p = new JsonObject();
            props.forEach(p::addProperty);
            conn.send(Wire.Msg.of(Wire.WELCOME).put("sid", sid).put("services", services).put("props", p));
            log("session " + sid + " opened: phone " + session.phoneId + " from " + from
                    + ", services " + session.phoneServices + ", properties " + session.phoneProps);
            int heartbeat = hello.num("heartbeat", 0);
            conn.setReadTimeout(Math.max(heartbeat, 0));
            readLoop(session);
        } catch (SocketTimeoutException e) {
            if (session == null) {
                log("no hello from " + from + " in time");
            } else {
                log("session " + session.sid + ": heartbeat lost, closing");
            }
        } catch (IOException e) {
            if (session != null && !session.closedByBoard && !stopped) {
                log("session " + session.sid + " lost: " + e.getMessage());
            } else if (session == null && !stopped) {
                log("connection from " + from + " failed: " + e.getMessage());
            }
        } finally {
            if (session != null) {
                sessions.remove(session.sid, session);
                remote.onSessionEnd(session.sid);
            }
            conn.close();
        }
    }

    /** Asks for the safe-mode code until the right one comes; false when the phone never gives it. */
    private boolean checkSafeMode(Wire.Conn conn, String from, Wire.Msg hello) throws IOException {
        if (!hello.bool("safeMode")) {
            refuse(conn, from, Wire.ERR_NOT_SUPPORT_SAFE_MODE, "safe mode required, phone has none");
            return false;
        }
        conn.send(Wire.Msg.of(Wire.SAFE_REQUEST));
        conn.setReadTimeout(SAFE_MODE_WAIT_MS);
        log("asked " + from + " for the safe-mode code");
        try {
            while (true) {
                Wire.Msg m = conn.read();
                if (m == null || Wire.BYE.equals(m.type())) {
                    log("connection from " + from + " closed during safe mode");
                    return false;
                }
                if (Wire.PING.equals(m.type())) {
                    conn.send(Wire.Msg.of(Wire.PONG));
                } else if (Wire.SAFE_CODE.equals(m.type())) {
                    boolean ok = m.num("code", -1) == options.safeCode;
                    conn.send(Wire.Msg.of(Wire.SAFE_RESULT).put("ok", ok));
                    log("safe-mode code " + m.num("code", -1) + " from " + from + (ok ? " accepted" : " wrong"));
                    if (ok) {
                        return true;
                    }
                }
            }
        } catch (SocketTimeoutException e) {
            refuse(conn, from, Wire.ERR_SAFE_MODE_REQUEST_TIMEOUT, "no safe-mode code in time");
            return false;
        }
    }

    private void refuse(Wire.Conn conn, String from, int code, String reason) {
        conn.sendQuietly(Wire.Msg.of(Wire.REFUSE).put("code", code).put("reason", reason));
        log("refused " + from + ": " + reason + " (" + code + ")");
    }

    private void readLoop(Session s) throws IOException {
        while (true) {
            Wire.Msg m = s.conn.read();
            if (m == null) {
                if (!s.closedByBoard && !stopped) {
                    log("session " + s.sid + " ended without bye");
                }
                return;
            }
            String type = m.type();
            Handler h = type == null ? null : handlers.get(m.str("svc") + "/" + type);
            h = h != null || type == null ? h : handlers.get(type);
            if (h != null) {
                h.handle(s, m);
                continue;
            }
            switch (type == null ? "" : type) {
                case Wire.PING:
                    s.conn.send(Wire.Msg.of(Wire.PONG));
                    break;
                case Wire.PONG:
                    break;
                case Wire.PROP:
                    s.phoneProps.put(m.str("key"), m.str("value") == null ? "" : m.str("value"));
                    log("session " + s.sid + " property " + m.str("key") + "=" + m.str("value"));
                    break;
                case Wire.EVENT:
                    log("session " + s.sid + " event " + m.str("json"));
                    remote.onEvent(s, m.str("json"));
                    break;
                case Wire.BYE:
                    sessions.remove(s.sid, s);
                    log("session " + s.sid + " closed by phone" + (m.str("reason") != null ? " (" + m.str("reason") + ")" : ""));
                    return;
                default:
                    log("session " + s.sid + " unhandled " + m);
            }
        }
    }

    private static List<String> strings(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            return Collections.emptyList();
        }
        List<String> list = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            list.add(x.getAsString());
        }
        return Collections.unmodifiableList(list);
    }

    @Override
    public String toString() {
        return "Board{" + id + " " + options.ip + ":" + port() + " services " + options.services + "}";
    }
}
