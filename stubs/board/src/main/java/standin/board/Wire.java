/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The session protocol between the crcp stand-in and the board stand-in. It is this project's own, not the
 * maker's CRCP protocol. Plain Java + Gson: no Android here, the board also runs as its own program.
 */
package standin.board;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One session is one TCP connection carrying messages both ways. A message is one line of UTF-8 JSON (an object)
 * ended by '\n'. Its member "t" names the message type; "svc" names the service that handles a service message
 * on the receiving side (by the receiver's service name, {@link ServiceIds}).
 * When the object has an integer member "bin" = N > 0, exactly N raw bytes (a binary payload: a frame, a file
 * chunk) follow the newline.
 *
 * <p>Messages of this version (the phone side is the crcp stand-in, the other side the board):
 * <pre>
 * phone -> board  hello      {v, id, auth, safeMode, heartbeat, services[], props{}}   first message
 * board -> phone  welcome    {sid, services[], props{}}                                session open
 * board -> phone  refuse     {code, reason}                                            code from crcp.ErrorCode
 * board -> phone  safe_request                                                         board wants its safe-mode code
 * phone -> board  safe_code  {code}
 * board -> phone  safe_result {ok}
 * either          ping / pong                                                          heartbeat
 * phone -> board  prop       {svc, key, value}                                         a property of the phone changed
 * either          event      {svc, json}                                               an event notification
 * either          bye        {reason}                                                  orderly close
 * </pre>
 * Later jobs add their own types; an unknown type is logged by the side that gets it and otherwise ignored.
 */
public final class Wire {

    public static final int VERSION = 1;

    public static final String HELLO = "hello";
    public static final String WELCOME = "welcome";
    public static final String REFUSE = "refuse";
    public static final String SAFE_REQUEST = "safe_request";
    public static final String SAFE_CODE = "safe_code";
    public static final String SAFE_RESULT = "safe_result";
    public static final String PING = "ping";
    public static final String PONG = "pong";
    public static final String PROP = "prop";
    public static final String EVENT = "event";
    public static final String BYE = "bye";

    /** Error codes carried by refuse; the same values as com.evrebex.maxhub.crcp.ErrorCode. */
    public static final int ERR_INCOMPATIBLE_VERSION = -4;
    public static final int ERR_WRONG_AUTH_KEY = -5;
    public static final int ERR_ILLEGAL_MESSAGE = -9;
    public static final int ERR_NOT_SUPPORT_SAFE_MODE = -16;
    public static final int ERR_SAFE_MODE_REQUEST_TIMEOUT = -17;

    /** A longer line than this is taken for a broken stream. */
    private static final int MAX_LINE = 64 * 1024 * 1024;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Wire() {
    }

    /** One message: its JSON object and its binary payload, if any. */
    public static final class Msg {
        public final JsonObject body;
        public final byte[] bin;

        public Msg(JsonObject body, byte[] bin) {
            this.body = body;
            this.bin = bin;
        }

        public static Msg of(String type) {
            JsonObject o = new JsonObject();
            o.addProperty("t", type);
            return new Msg(o, null);
        }

        public Msg put(String key, String value) {
            body.addProperty(key, value);
            return this;
        }

        public Msg put(String key, Number value) {
            body.addProperty(key, value);
            return this;
        }

        public Msg put(String key, boolean value) {
            body.addProperty(key, value);
            return this;
        }

        public Msg put(String key, JsonElement value) {
            body.add(key, value);
            return this;
        }

        /** Sets the binary payload sent after the line. */
        public Msg bin(byte[] data) {
            return new Msg(body, data);
        }

        public String type() {
            return str("t");
        }

        /** The member as a string, or null when absent or JSON null. */
        public String str(String key) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        public int num(String key, int def) {
            JsonElement e = body.get(key);
            return e == null || e.isJsonNull() ? def : e.getAsInt();
        }

        public boolean bool(String key) {
            JsonElement e = body.get(key);
            return e != null && !e.isJsonNull() && e.getAsBoolean();
        }

        @Override
        public String toString() {
            String line = GSON.toJson(body);
            return bin == null ? line : line + " +" + bin.length + " bytes";
        }
    }

    /**
     * Both ends of a session use one Conn. send may be called from any thread; read from one reader thread.
     */
    public static final class Conn implements Closeable {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private volatile boolean closed;

        public Conn(Socket socket) throws IOException {
            this.socket = socket;
            socket.setTcpNoDelay(true);
            this.in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            this.out = new BufferedOutputStream(socket.getOutputStream());
        }

        public synchronized void send(Msg m) throws IOException {
            JsonObject body = m.body;
            if (m.bin != null) {
                body.addProperty("bin", m.bin.length);
            } else {
                body.remove("bin");
            }
            out.write(GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
            out.write('\n');
            if (m.bin != null) {
                out.write(m.bin);
            }
            out.flush();
        }

        /** Sends and swallows the error: for notices on a connection that may already be gone. */
        public void sendQuietly(Msg m) {
            try {
                send(m);
            } catch (IOException ignored) {
                // the connection is gone; its reader reports that
            }
        }

        /**
         * The next message, or null at the end of the stream. A line that is no JSON object throws
         * {@link IOException} (an illegal message).
         */
        public Msg read() throws IOException {
            String line = readLine(in);
            if (line == null) {
                return null;
            }
            JsonObject body;
            try {
                JsonElement e = JsonParser.parseString(line);
                if (!e.isJsonObject()) {
                    throw new IOException("illegal message: " + line);
                }
                body = e.getAsJsonObject();
            } catch (JsonParseException | IllegalStateException e) {
                throw new IOException("illegal message: " + line, e);
            }
            byte[] bin = null;
            JsonElement n = body.get("bin");
            if (n != null && !n.isJsonNull() && n.getAsInt() > 0) {
                bin = new byte[n.getAsInt()];
                in.readFully(bin);
            }
            return new Msg(body, bin);
        }

        public void setReadTimeout(int ms) throws IOException {
            socket.setSoTimeout(ms);
        }

        /** "ip:port" of the other end. */
        public String peer() {
            return socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
        }

        public boolean isClosed() {
            return closed;
        }

        @Override
        public void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(256);
        while (true) {
            int b = in.read();
            if (b < 0) {
                if (buf.size() == 0) {
                    return null;
                }
                throw new EOFException("stream ended inside a message");
            }
            if (b == '\n') {
                return new String(buf.toByteArray(), StandardCharsets.UTF_8);
            }
            if (buf.size() >= MAX_LINE) {
                throw new IOException("message line too long");
            }
            buf.write(b);
        }
    }
}
