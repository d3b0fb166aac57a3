/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The board's remote-control side: its own screen streamed as H.264 (made with jcodec), touches and keys from a
 * phone, and the remote-control events answered by their ids. Plain Java + Gson + jcodec, no Android.
 */
package standin.board;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages of this part ({@link Wire}; "svc" names the receiving service):
 * <pre>
 * phone -> board  mirror_play     {svc: video_mirror.s, render}          the phone wants the board's screen
 * board -> phone  mirror_request  {svc: video_mirror.c, encoder, keepAspect, mode}
 * phone -> board  mirror_response {svc: video_mirror.s, code, width, height}   0: stream at width x height
 * board -> phone  mirror_frame    {svc: video_mirror.c, pts, key} + H.264 access unit (Annex B)
 * phone -> board  mirror_keyframe / mirror_teardown {svc: video_mirror.s}
 * phone -> board  touch_start / touch_stop {svc: remote_input.s}
 * board -> phone  touch_started {svc: remote_input.c, ok} / touch_stopped {svc: remote_input.c}
 * phone -> board  touch {svc: remote_input.s, action: down|move|up|reset, x, y, pointer}   x, y in [0,1]
 * either          event {json} of type 1: remote-control requests (1xx) and the board's answers (2xx)
 * </pre>
 * One phone holds control at a time; another one asking (100) hears 201 (occupied, with the holder's name) and may
 * force it (107): the holder then hears 202 (replaced). Touches from a phone not in control are ignored.
 */
final class RemoteScreen {

    /** Frames a second while streaming. */
    private static final int FPS = 2;

    private final Board board;
    /** The session holding control, or the name of another controller (Options.controlledBy), or null. */
    private volatile String controller;
    private volatile int volume = 30;
    private final Map<String, Stream> streams = new ConcurrentHashMap<>();

    RemoteScreen(Board board, String controlledBy) {
        this.board = board;
        this.controller = controlledBy;
        board.on(ServiceIds.VIDEO_MIRROR_S + "/mirror_play", (s, m) -> {
            board.log("session " + s.sid() + " asks for the board's screen");
            s.send(Wire.Msg.of("mirror_request").put("svc", ServiceIds.PHONE_MIRROR_RECEIVER)
                    .put("encoder", "h264").put("keepAspect", true).put("mode", 0));
        });
        board.on("mirror_response", (s, m) -> {
            int code = m.num("code", -1);
            int w = m.num("width", 0), h = m.num("height", 0);
            board.log("session " + s.sid() + " screen response code " + code + ", " + w + "x" + h);
            if (code == 0 && w > 0 && h > 0) {
                stop(s.sid());
                Stream st = new Stream(s, w, h);
                streams.put(s.sid(), st);
                st.start();
            }
        });
        board.on("mirror_keyframe", (s, m) -> {
            Stream st = streams.get(s.sid());
            if (st != null) {
                st.keyFrame = true;
            }
            board.log("session " + s.sid() + " asks for a key frame");
        });
        board.on(ServiceIds.VIDEO_MIRROR_S + "/mirror_teardown", (s, m) -> stop(s.sid()));
        board.on("touch_start", (s, m) -> {
            board.log("session " + s.sid() + " touch opened");
            s.send(Wire.Msg.of("touch_started").put("svc", ServiceIds.PHONE_REMOTE_TOUCH).put("ok", true));
        });
        board.on("touch_stop", (s, m) -> {
            board.log("session " + s.sid() + " touch closed");
            s.send(Wire.Msg.of("touch_stopped").put("svc", ServiceIds.PHONE_REMOTE_TOUCH));
        });
        board.on("touch", (s, m) -> {
            String what = "touch " + m.str("action") + (m.body.has("x")
                    ? String.format(" x=%.3f y=%.3f pointer %d", m.body.get("x").getAsFloat(),
                    m.body.get("y").getAsFloat(), m.num("pointer", 0)) : "");
            board.log("session " + s.sid() + " " + what + (s.sid().equals(controller) ? "" : " ignored: not in control"));
        });
    }

    /** A remote-control event (type 1) from a phone: logs it by name and answers by id. */
    void onEvent(Board.Session s, String json) throws IOException {
        JsonObject e;
        try {
            e = JsonParser.parseString(json).getAsJsonObject();
        } catch (RuntimeException ex) {
            return;
        }
        if (num(e, "mType") != 1) {
            return;
        }
        String sid = s.sid();
        switch (num(e, "mId")) {
            case 120:
                board.log("session " + sid + " asks for remote-control features");
                answer(s, 210, "{\"featureControl\":true}");
                break;
            case 100:
                if (controller == null || controller.equals(sid)) {
                    controller = sid;
                    board.log("session " + sid + " requests control: granted");
                    answer(s, 200, null);
                } else {
                    board.log("session " + sid + " requests control: occupied by " + controller);
                    answer(s, 201, controller);
                }
                break;
            case 107: {
                String old = controller;
                controller = sid;
                board.log("session " + sid + " forces control" + (old != null && !old.equals(sid) ? ", taken from " + old : ""));
                Board.Session holder = old == null ? null : board.session(old);
                if (holder != null && holder != s) {
                    answer(holder, 202, sid);
                }
                answer(s, 200, null);
                break;
            }
            case 101:
                if (sid.equals(controller)) {
                    controller = null;
                    board.log("session " + sid + " exits control");
                } else {
                    board.log("session " + sid + " exits control (it held none)");
                }
                break;
            case 102: key(sid, "BACK"); break;
            case 103: key(sid, "HOME"); break;
            case 104: key(sid, "PROCESS"); break;
            case 105: key(sid, "MARK (annotation)"); break;
            case 106: key(sid, "SIDEBAR"); break;
            case 108:
                try {
                    volume = JsonParser.parseString(e.get("mBody").getAsString()).getAsJsonObject().get("volume").getAsInt();
                    board.log("session " + sid + " sets volume " + volume);
                } catch (RuntimeException ex) {
                    board.log("session " + sid + " sent a bad volume " + e.get("mBody"));
                }
                break;
            case 109:
                answer(s, 209, "{\"volume\":" + volume + "}");
                break;
            default:
                break;
        }
    }

    /** The session ended: its stream stops, and control is free again when it held it. */
    void onSessionEnd(String sid) {
        stop(sid);
        if (sid.equals(controller)) {
            controller = null;
        }
    }

    private void key(String sid, String name) {
        board.log("session " + sid + " key " + name + (sid.equals(controller) ? "" : " ignored: not in control"));
    }

    private void answer(Board.Session s, int id, String body) throws IOException {
        JsonObject e = new JsonObject();
        e.addProperty("mVersion", 1);
        e.addProperty("mType", 1);
        e.addProperty("mId", id);
        if (body != null) {
            e.addProperty("mBody", body);
        }
        s.send(Wire.Msg.of(Wire.EVENT).put("svc", ServiceIds.EVENT_NOTIFY_RECEIVER).put("json", e.toString()));
    }

    private void stop(String sid) {
        Stream st = streams.remove(sid);
        if (st != null) {
            st.running = false;
            board.log("session " + sid + " screen stream stopped after " + st.frames + " frames");
        }
    }

    private static int num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? -1 : e.getAsInt();
    }

    /** The board's screen to one phone: a picture of its desktop, encoded by jcodec, FPS frames a second. */
    private final class Stream extends Thread {
        private final Board.Session session;
        private final int width, height;
        volatile boolean running = true;
        volatile boolean keyFrame = true;
        volatile int frames;

        Stream(Board.Session session, int width, int height) {
            super("board-screen-" + session.sid());
            setDaemon(true);
            this.session = session;
            this.width = width & ~15;
            this.height = height & ~15;
        }

        @Override
        public void run() {
            H264Encoder encoder = H264Encoder.createH264Encoder();
            ByteBuffer out = ByteBuffer.allocate(width * height * 2);
            long start = System.currentTimeMillis();
            while (running) {
                Picture screen = screen(frames);
                out.clear();
                boolean key = keyFrame;
                keyFrame = false;
                ByteBuffer au = key ? encoder.encodeIDRFrame(screen, out) : encoder.encodeFrame(screen, out).getData();
                byte[] data = new byte[au.remaining()];
                au.get(data);
                try {
                    session.send(Wire.Msg.of("mirror_frame").put("svc", ServiceIds.PHONE_MIRROR_RECEIVER)
                            .put("pts", (System.currentTimeMillis() - start) * 1000).put("key", key).bin(data));
                } catch (IOException e) {
                    return;
                }
                if (frames++ == 0 || key) {
                    board.log("session " + session.sid() + " screen frame " + frames + ": H.264 " + width + "x" + height
                            + (key ? " key frame" : "") + ", " + data.length + " bytes");
                }
                try {
                    Thread.sleep(1000 / FPS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The board's desktop: a blue gradient with a bar that moves a step each frame. */
        private Picture screen(int n) {
            Picture p = Picture.create(width, height, ColorSpace.YUV420J);
            byte[] y = p.getPlaneData(0), u = p.getPlaneData(1), v = p.getPlaneData(2);
            int bar = (n * 16) % width;
            for (int r = 0; r < height; r++) {
                for (int c = 0; c < width; c++) {
                    int luma = c >= bar && c < bar + 32 ? 235 : 40 + 120 * r / height;
                    y[r * width + c] = (byte) (luma - 128);
                }
            }
            for (int i = 0; i < u.length; i++) {
                u[i] = (byte) (170 - 128);
                v[i] = (byte) (110 - 128);
            }
            return p;
        }
    }
}
