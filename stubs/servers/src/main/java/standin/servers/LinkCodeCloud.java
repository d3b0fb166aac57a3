/*
 * Stand-in for the link-code cloud (the maker's web service, not served), written for this project.
 * A small HTTP server on this machine (JDK's com.sun.net.httpserver, no Android); the app reaches it through
 * LinkCodeEnv's system property screenshare.linkcode.baseUrl.
 */
package standin.servers;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Answers the two calls of the app's LinkCodeParse from the link codes it is given:
 * <pre>
 * POST /oauth/token                  Basic auth, form grant_type=client_credentials
 *      -> {"access_token", "token_type": "bearer", "expires_in"}
 * GET  /api/user/linkCode/info?linkCode=CODE   Authorization: bearer TOKEN
 *      -> {"code": 0, "message": "success", "data": "{\"linkCode\":CODE,\"priAirCode\":AIRCODE}"}
 *         an unknown code: HTTP 404 {"code": 404, "message": "link code not found"}; no valid token: HTTP 401
 * </pre>
 * Alone: {@code java -cp <test classes>:<gson jar> standin.servers.LinkCodeCloud [--port N] CODE=AIRCODE...};
 * it prints its base URL.
 */
public final class LinkCodeCloud {

    public static final String TOKEN_PATH = "/oauth/token";
    public static final String INFO_PATH = "/api/user/linkCode/info";
    private static final int TOKEN_SECONDS = 7200;
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Map<String, String> airCodes = new ConcurrentHashMap<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private LinkCodeCloud(HttpServer server) {
        this.server = server;
    }

    /** Starts on 127.0.0.1:port (0: a free port). */
    public static LinkCodeCloud start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        LinkCodeCloud cloud = new LinkCodeCloud(server);
        server.createContext(TOKEN_PATH, cloud::token);
        server.createContext(INFO_PATH, cloud::info);
        server.start();
        return cloud;
    }

    /** Registers a link code: the cloud resolves it to the board's air code (its pin). */
    public LinkCodeCloud put(String linkCode, String airCode) {
        airCodes.put(linkCode, airCode);
        return this;
    }

    /** What the app's LinkCodeEnv takes as its base URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public List<String> log() {
        return new ArrayList<>(log);
    }

    public void stop() {
        server.stop(0);
    }

    private void token(HttpExchange ex) throws IOException {
        Map<String, String> form = form(body(ex));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any Basic credentials get a token here, because only the header's scheme is looked at
        // and the client id and secret are never checked; an OAuth 2.0 token endpoint
        // authenticates the client and refuses unknown credentials.
        if (!"POST".equals(ex.getRequestMethod()) || auth == null || !auth.startsWith("Basic ")) {
            reply(ex, 401, error(401, "client authentication required"));
        } else if (!"client_credentials".equals(form.get("grant_type"))) {
            reply(ex, 400, error(400, "unsupported grant_type " + form.get("grant_type")));
        } else {
            String token = UUID.randomUUID().toString();
            // Tokens stay valid for as long as this server runs and are never removed, so the
            // expires_in it reports is not enforced here; under OAuth 2.0 a token lapses after
            // that many seconds.
            tokens.add(token);
            JsonObject o = new JsonObject();
            o.addProperty("access_token", token);
            o.addProperty("token_type", "bearer");
            o.addProperty("expires_in", TOKEN_SECONDS);
            reply(ex, 200, o);
        }
    }

    private void info(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String token = auth == null ? "" : auth.substring(auth.indexOf(' ') + 1);
        String code = form(ex.getRequestURI().getRawQuery()).get("linkCode");
        if (!tokens.contains(token)) {
            reply(ex, 401, error(401, "invalid token"));
            return;
        }
        String airCode = code == null ? null : airCodes.get(code);
        if (airCode == null) {
            reply(ex, 404, error(404, "link code not found"));
            return;
        }
        JsonObject data = new JsonObject();
        data.addProperty("linkCode", code);
        data.addProperty("priAirCode", airCode);
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("message", "success");
        o.addProperty("data", GSON.toJson(data));
        reply(ex, 200, o);
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }

    private void reply(HttpExchange ex, int status, JsonObject body) throws IOException {
        log.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
        byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    /** a=1&b=2, URL-encoded. */
    private static Map<String, String> form(String s) throws IOException {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return m;
    }

    public static void main(String[] args) throws IOException {
        int port = 0;
        List<String> codes = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else {
                codes.add(args[i]);
            }
        }
        LinkCodeCloud cloud = start(port);
        for (String c : codes) {
            int eq = c.indexOf('=');
            if (eq <= 0) {
                System.err.println("usage: LinkCodeCloud [--port N] CODE=AIRCODE...");
                System.exit(2);
            }
            cloud.put(c.substring(0, eq), c.substring(eq + 1));
        }
        System.out.println("link-code cloud: " + cloud.baseUrl() + " codes " + codes);
    }
}
