/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * Photo and media casting on the board: it fetches what the phone's HTTP server serves and reports back.
 */
package standin.board;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Messages (see {@link Wire}); phone to board with svc photo_transfer.s / media_transfer.s, board to phone with
 * svc photo_transfer.c / media_transfer.c:
 * <pre>
 * phone -> board  photo_show {url, maxScale} | photo_scale {x, y, scale} | photo_exit
 * board -> phone  photo_result {ok} | photo_scale {x, y, scale} (the view it now shows)
 * phone -> board  media_show {ip, port, url, name, type} | media_play | media_pause | media_volume {step}
 *                 | media_progress {ratio} | media_exit
 * board -> phone  media_result {ok} | media_state {state: play|pause|exit, reason} | media_time {ms}
 * </pre>
 * A photo is fetched whole and must decode as an image; a media file is fetched with Range requests (all of it,
 * then its tail, as a player looks for an MP4 index) and the answers are checked. While it "plays", the board
 * reports its play time each second; an MP4's length comes from its mvhd box, and at the end it exits (reason 0).
 */
public final class BoardCast {

    static final String PHOTO_SHOW = "photo_show";
    static final String PHOTO_SCALE = "photo_scale";
    static final String PHOTO_EXIT = "photo_exit";
    static final String PHOTO_RESULT = "photo_result";
    static final String MEDIA_SHOW = "media_show";
    static final String MEDIA_PLAY = "media_play";
    static final String MEDIA_PAUSE = "media_pause";
    static final String MEDIA_VOLUME = "media_volume";
    static final String MEDIA_PROGRESS = "media_progress";
    static final String MEDIA_EXIT = "media_exit";
    static final String MEDIA_RESULT = "media_result";
    static final String MEDIA_STATE = "media_state";
    static final String MEDIA_TIME = "media_time";

    private static final int TICK_MS = 1000;

    /** What the board plays for one session. */
    private static final class Player {
        volatile boolean playing;
        volatile long positionMs;
        /** 0: unknown. */
        volatile long lengthMs;
        volatile int volume = 50;
        volatile Thread ticker;
    }

    private final Board board;
    private final Map<String, Player> players = new ConcurrentHashMap<>();

    BoardCast(Board board) {
        this.board = board;
    }

    void install() {
        board.on(PHOTO_SHOW, (s, m) -> fetchLater(s, () -> showPhoto(s, m.str("url"))));
        board.on(PHOTO_SCALE, (s, m) -> {
            double x = m.body.get("x").getAsDouble(), y = m.body.get("y").getAsDouble();
            double scale = m.body.get("scale").getAsDouble();
            board.log("session " + s.sid() + " photo scale center " + x + "," + y + " scale " + scale);
            s.send(Wire.Msg.of(PHOTO_SCALE).put("svc", ServiceIds.PHONE_PHOTO_BROWSE).put("x", x).put("y", y).put("scale", scale));
        });
        board.on(PHOTO_EXIT, (s, m) -> board.log("session " + s.sid() + " photo exit"));
        board.on(MEDIA_SHOW, (s, m) -> fetchLater(s, () -> showMedia(s, m)));
        board.on(MEDIA_PLAY, (s, m) -> play(s, true));
        board.on(MEDIA_PAUSE, (s, m) -> play(s, false));
        board.on(MEDIA_VOLUME, (s, m) -> {
            Player p = players.computeIfAbsent(s.sid(), k -> new Player());
            p.volume = Math.max(0, Math.min(100, p.volume + 10 * m.num("step", 0)));
            board.log("session " + s.sid() + " media volume " + (m.num("step", 0) > 0 ? "up" : "down") + " to " + p.volume);
        });
        board.on(MEDIA_PROGRESS, (s, m) -> {
            double ratio = m.body.get("ratio").getAsDouble();
            Player p = players.get(s.sid());
            if (p != null && p.lengthMs > 0) {
                p.positionMs = (long) (p.lengthMs * ratio);
                board.log("session " + s.sid() + " media seek to " + ratio + " = " + p.positionMs + " ms");
                sendTime(s, p);
            } else {
                board.log("session " + s.sid() + " media seek to " + ratio + " (length unknown, stays)");
            }
        });
        board.on(MEDIA_EXIT, (s, m) -> {
            stop(s.sid());
            board.log("session " + s.sid() + " media exit");
        });
    }

    private void fetchLater(Board.Session s, Runnable fetch) {
        Thread t = new Thread(fetch, "board-fetch-" + s.sid());
        t.setDaemon(true);
        t.start();
    }

    private void showPhoto(Board.Session s, String url) {
        boolean ok = false;
        try {
            Fetched f = fetch(url, null);
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(f.body));
            if (f.status != 200 || f.body.length != f.contentLength) {
                board.log("session " + s.sid() + " photo fetch from " + url + " failed: HTTP " + f.status + ", "
                        + f.body.length + " of " + f.contentLength + " bytes");
            } else if (image == null) {
                board.log("session " + s.sid() + " photo from " + url + ": " + f.body.length + " bytes, not an image");
            } else {
                ok = true;
                board.log("session " + s.sid() + " photo fetched " + f.body.length + " bytes from " + url + ": image "
                        + image.getWidth() + "x" + image.getHeight());
            }
        } catch (IOException | RuntimeException e) {
            board.log("session " + s.sid() + " photo fetch from " + url + " failed: " + e);
        }
        reply(s, Wire.Msg.of(PHOTO_RESULT).put("svc", ServiceIds.PHONE_PHOTO_BROWSE).put("ok", ok));
    }

    private void showMedia(Board.Session s, Wire.Msg m) {
        stop(s.sid());
        boolean ok = false;
        String url = null;
        try {
            url = new URI("http", null, m.str("ip"), m.num("port", 0), "/" + m.str("url"), null, null).toASCIIString();
            Fetched whole = fetch(url, "bytes=0-");
            long size = whole.body.length;
            String range = "bytes 0-" + (size - 1) + "/" + size;
            if (whole.status != 206 || !range.equals(whole.contentRange) || whole.contentLength != size) {
                board.log("session " + s.sid() + " media fetch from " + url + " bad answer: HTTP " + whole.status
                        + " Content-Range " + whole.contentRange + " Content-Length " + whole.contentLength + ", got " + size);
            } else {
                int tail = (int) Math.min(size, 1024);
                Fetched end = fetch(url, "bytes=-" + tail);
                boolean tailOk = end.status == 206 && Arrays.equals(end.body, Arrays.copyOfRange(whole.body, (int) size - tail, (int) size))
                        && ("bytes " + (size - tail) + "-" + (size - 1) + "/" + size).equals(end.contentRange);
                Player p = players.computeIfAbsent(s.sid(), k -> new Player());
                p.positionMs = 0;
                p.lengthMs = mp4LengthMs(whole.body);
                ok = tailOk;
                board.log("session " + s.sid() + " media " + m.str("name") + " (type " + m.num("type", 0) + ") fetched "
                        + size + " bytes with Range from " + url + " (" + whole.contentRange + "), tail of " + tail
                        + " bytes " + (tailOk ? "matches" : "does not match (" + end.status + " " + end.contentRange + ")")
                        + ", length " + (p.lengthMs > 0 ? p.lengthMs + " ms" : "unknown"));
            }
        } catch (Exception e) {
            board.log("session " + s.sid() + " media fetch from " + url + " failed: " + e);
        }
        reply(s, Wire.Msg.of(MEDIA_RESULT).put("svc", ServiceIds.PHONE_MEDIA_PLAY).put("ok", ok));
    }

    private void play(Board.Session s, boolean play) {
        Player p = players.get(s.sid());
        if (p == null) {
            board.log("session " + s.sid() + " media " + (play ? "play" : "pause") + " with no media");
            return;
        }
        p.playing = play;
        board.log("session " + s.sid() + " media " + (play ? "play at " : "pause at ") + p.positionMs + " ms");
        reply(s, Wire.Msg.of(MEDIA_STATE).put("svc", ServiceIds.PHONE_MEDIA_PLAY).put("state", play ? "play" : "pause"));
        if (play && p.ticker == null) {
            p.ticker = new Thread(() -> tick(s, p), "board-player-" + s.sid());
            p.ticker.setDaemon(true);
            p.ticker.start();
        }
    }

    /** Advances the play time each second while playing; at the end of a known length the board exits (reason 0). */
    private void tick(Board.Session s, Player p) {
        while (players.get(s.sid()) == p) {
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                return;
            }
            if (!p.playing || players.get(s.sid()) != p) {
                continue;
            }
            p.positionMs += TICK_MS;
            if (p.lengthMs > 0 && p.positionMs >= p.lengthMs) {
                players.remove(s.sid(), p);
                board.log("session " + s.sid() + " media ended at " + p.lengthMs + " ms");
                reply(s, Wire.Msg.of(MEDIA_STATE).put("svc", ServiceIds.PHONE_MEDIA_PLAY).put("state", "exit").put("reason", 0));
                return;
            }
            sendTime(s, p);
        }
    }

    private void sendTime(Board.Session s, Player p) {
        reply(s, Wire.Msg.of(MEDIA_TIME).put("svc", ServiceIds.PHONE_MEDIA_PLAY).put("ms", p.positionMs));
    }

    private void stop(String sid) {
        Player p = players.remove(sid);
        if (p != null && p.ticker != null) {
            p.ticker.interrupt();
        }
    }

    private void reply(Board.Session s, Wire.Msg msg) {
        try {
            s.send(msg);
        } catch (IOException e) {
            board.log("session " + s.sid() + " could not answer " + msg.type() + ": " + e.getMessage());
        }
    }

    /** An HTTP answer: status, Content-Length (-1 when absent), Content-Range and body. */
    private static final class Fetched {
        int status;
        long contentLength;
        String contentRange;
        byte[] body;
    }

    private static Fetched fetch(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(10000);
        if (range != null) {
            c.setRequestProperty("Range", range);
        }
        Fetched f = new Fetched();
        f.status = c.getResponseCode();
        f.contentLength = c.getContentLengthLong();
        f.contentRange = c.getHeaderField("Content-Range");
        try (InputStream in = f.status < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[64 * 1024];
            for (int n; in != null && (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            f.body = out.toByteArray();
        } finally {
            c.disconnect();
        }
        return f;
    }

    /** The length of an MP4 from its mvhd box (duration / timescale), or 0 when there is none. */
    public static long mp4LengthMs(byte[] d) {
        for (int i = 4; i + 36 < d.length; i++) {
            if (d[i] == 'm' && d[i + 1] == 'v' && d[i + 2] == 'h' && d[i + 3] == 'd') {
                boolean v1 = d[i + 4] == 1;
                long timescale = be(d, i + (v1 ? 24 : 16), 4);
                long duration = be(d, i + (v1 ? 28 : 20), v1 ? 8 : 4);
                return timescale > 0 ? duration * 1000 / timescale : 0;
            }
        }
        return 0;
    }

    private static long be(byte[] d, int at, int n) {
        long v = 0;
        for (int k = 0; k < n; k++) {
            v = (v << 8) | (d[at + k] & 0xff);
        }
        return v;
    }
}
