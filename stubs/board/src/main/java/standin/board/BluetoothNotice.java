/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The board's Bluetooth speaker notice: the HTTP endpoint a phone posts to once its audio is connected.
 */
package standin.board;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * {@code POST http://<board ip>:7434/bluetooth/connect} with a JSON body ({@code {sessionId, bluetoothName}}): the
 * board logs who connected and answers {@code {"code":0,"message":"ok","data":"<its name>"}}. Port 7434 is the one
 * the app posts to (BTManager), so a board with Bluetooth listens there; only one such board per address.
 */
final class BluetoothNotice {

    static final int PORT = 7434;
    static final String PATH = "/bluetooth/connect";

    private BluetoothNotice() {
    }

    static HttpServer start(Board board, String ip, String name) throws IOException {
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(ip, PORT), 0);
        } catch (BindException e) {
            throw new IOException("port " + PORT + " on " + ip + " (the app's Bluetooth notice) is taken: " + e.getMessage(), e);
        }
        server.createContext(PATH, exchange -> {
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            boolean post = "POST".equals(exchange.getRequestMethod());
            board.log(exchange.getRequestMethod() + " " + PATH + " from " + exchange.getRemoteAddress().getAddress().getHostAddress()
                    + ": " + body);
            byte[] reply = (post ? "{\"code\":0,\"message\":\"ok\",\"data\":\"" + name.replace("\"", "'") + "\"}"
                    : "{\"code\":405,\"message\":\"POST only\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(post ? 200 : 405, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        server.start();
        board.log("Bluetooth notice listening on http://" + ip + ":" + PORT + PATH);
        return server;
    }
}
