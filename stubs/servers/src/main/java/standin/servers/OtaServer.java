/*
 * Stand-in for the OTA server (the app's Utils.getRemoteOtaUri: .../api/v1/update and the downloadUrl it returns;
 * the maker's server, not at hand), written for this project. A small HTTP server on this machine that answers from what it is given
 * on its command line: an update description (a JSON file) and the package file.
 */
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * GET /api/v1/update?appKey=&versionCode=&platform=&deviceMac= answers {"hasUpdate":false} unless the description's
 * versionCode is above the asker's; then the description's fields plus the package's fileName, fileSize, fileMd5
 * and downloadUrl. A request without appKey or a numeric versionCode gets 400, an app key other than --app-key
 * (when given) 403, an unreadable description 500. GET /download/NAME sends the package (at --rate bytes a second
 * when given). {@code java -cp <test classes>:<gson jar> standin.servers.OtaServer [options] DESCRIPTION.json PACKAGE}.
 */
public final class OtaServer {
    public static final class Options {
        public int port;
        /** When set, the only app key it answers. */
        public String appKey;
        /** Bytes a second for downloads; 0: as fast as it goes. */
        public long rate;
        public File description;
        public File pkg;
        /** Where log lines are echoed ("[ota] ..."); null: only kept in {@link #log()}. */
        public PrintStream out;

        public static Options parse(String... args) {
            Options o = new Options();
            List<String> files = new ArrayList<>();
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "--port": o.port = Integer.parseInt(args[++i]); break;
                    case "--app-key": o.appKey = args[++i]; break;
                    case "--rate": o.rate = Long.parseLong(args[++i]); break;
                    default:
                        if (args[i].startsWith("--")) throw new IllegalArgumentException("unknown option " + args[i]);
                        files.add(args[i]);
                }
            }
            if (files.size() != 2) {
                throw new IllegalArgumentException("usage: [--port N] [--app-key KEY] [--rate BYTES_PER_S] DESCRIPTION.json PACKAGE");
            }
            o.description = new File(files.get(0));
            o.pkg = new File(files.get(1));
            return o;
        }
    }

    private final Options options;
    private final HttpServer http;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private OtaServer(Options options) throws IOException {
        this.options = options;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), options.port), 0);
        http.createContext("/api/v1/update", this::update);
        http.createContext("/download/", this::download);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public static OtaServer start(Options options) throws IOException {
        return new OtaServer(options);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public List<String> log() {
        return new ArrayList<>(log);
    }

    public void stop() {
        http.stop(0);
    }

    private void log(String line) {
        log.add(line);
        if (options.out != null) options.out.println("[ota] " + line);
    }

    private void update(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        log("update check " + q);
        long asked;
        try {
            asked = Long.parseLong(q.get("versionCode"));
        } catch (NumberFormatException e) {
            asked = -1;
        }
        if (q.get("appKey") == null || q.get("appKey").isEmpty() || asked < 0) {
            send(ex, 400, "text/plain", "appKey and versionCode needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (options.appKey != null && !options.appKey.equals(q.get("appKey"))) {
            send(ex, 403, "text/plain", ("unknown app key " + q.get("appKey")).getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonObject answer;
        try {
            JsonObject desc = new Gson().fromJson(new String(Files.readAllBytes(options.description.toPath()),
                    StandardCharsets.UTF_8), JsonObject.class);
            long offered = desc.get("versionCode").getAsLong();
            answer = new JsonObject();
            if (offered > asked) {
                answer = desc;
                byte[] pkg = Files.readAllBytes(options.pkg.toPath());
                answer.addProperty("fileName", options.pkg.getName());
                answer.addProperty("fileSize", pkg.length);
                answer.addProperty("fileMd5", md5(pkg));
                answer.addProperty("downloadUrl", baseUrl() + "/download/" + options.pkg.getName());
            }
            answer.addProperty("hasUpdate", offered > asked);
        } catch (IOException | RuntimeException e) {
            log("description unreadable: " + e);
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            return;
        }
        log("answer " + answer);
        send(ex, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/download/".length());
        if (!name.equals(options.pkg.getName()) || !options.pkg.isFile()) {
            log("download " + name + ": not found");
            send(ex, 404, "text/plain", ("no package " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        long length = options.pkg.length(), sent = 0;
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, length);
        long started = System.currentTimeMillis();
        try (InputStream in = Files.newInputStream(options.pkg.toPath()); OutputStream out = ex.getResponseBody()) {
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) != -1; sent += n) {
                out.write(buf, 0, n);
                out.flush();
                if (options.rate > 0) {
                    long due = started + (sent + n) * 1000 / options.rate - System.currentTimeMillis();
                    if (due > 0) Thread.sleep(due);
                }
            }
            log("download " + name + ": " + sent + " bytes sent");
        } catch (IOException | InterruptedException e) {
            log("download " + name + ": broken off after " + sent + " bytes");
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        Options options;
        try {
            options = Options.parse(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.exit(2);
            return;
        }
        options.out = System.out;
        OtaServer server = start(options);
        System.out.println("OTA: " + server.baseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "ota-shutdown"));
    }
}
