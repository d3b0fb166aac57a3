/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * The board's side of screen mirroring, mirror audio and share audits. Plain Java, no Android.
 */
package standin.board;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Plays the phone's screen (video_mirror.c), its audio (audio_mirror.s) and answers share audits
 * (session_audit.s). A phone's mirror_play is taken by asking for H.264 video at the board's screen size; the video
 * packets that come are counted and written, as they are, to one .h264 file per session in the board's folder;
 * audio packets are counted. {@link #endMirror} ends mirroring from the board's side.
 *
 * <pre>
 * phone -> board  mirror_play     {codecs[], flag}        board -> phone  mirror_request {codec, width, height}
 * phone -> board  video           {ts} + packet           either          mirror_teardown
 * phone -> board  audio_start     {codecs[], mode}        board -> phone  audio_request {codec}
 * phone -> board  audio           {ts} + packet           phone -> board  audio_stop
 * phone -> board  audit_apply / audit_lock / audit_unlock board -> phone  audit_answer / audit_locked / audit_unlocked {ok}
 * </pre>
 */
public final class MirrorSink {

    private final Board board;
    private final int width;
    private final int height;
    private final boolean allowShare;
    private final File folder;
    private final Map<String, OutputStream> files = new ConcurrentHashMap<>();
    private final AtomicLong videoFrames = new AtomicLong();
    private final AtomicLong videoBytes = new AtomicLong();
    private final AtomicLong audioFrames = new AtomicLong();

    MirrorSink(Board board, int width, int height, boolean allowShare, File folder) {
        this.board = board;
        this.width = width;
        this.height = height;
        this.allowShare = allowShare;
        this.folder = folder;
        board.on("mirror_play", this::play);
        board.on("video", this::video);
        board.on("mirror_teardown", (s, m) -> ended(s.sid(), "by phone"));
        board.on("audio_start", (s, m) -> {
            board.log("session " + s.sid() + " audio start, codecs " + m.body.get("codecs"));
            s.send(Wire.Msg.of("audio_request").put("svc", ServiceIds.PHONE_AUDIO_CLIENT).put("codec", "opus"));
        });
        board.on("audio", (s, m) -> {
            if (audioFrames.incrementAndGet() == 1) {
                board.log("session " + s.sid() + " audio: first frame, " + m.bin.length + " bytes");
            }
        });
        board.on("audio_stop", (s, m) -> board.log("session " + s.sid() + " audio stop after " + audioFrames.get() + " frames"));
        board.on("audit_apply", (s, m) -> {
            board.log("session " + s.sid() + " asks to share: " + (allowShare ? "allowed" : "denied"));
            s.send(Wire.Msg.of("audit_answer").put("svc", ServiceIds.PHONE_SESSION_AUDIT).put("ok", allowShare));
        });
        board.on("audit_lock", (s, m) -> audit(s, "audit_locked", "locked"));
        board.on("audit_unlock", (s, m) -> audit(s, "audit_unlocked", "unlocked"));
    }

    public long videoFrames() {
        return videoFrames.get();
    }

    public long audioFrames() {
        return audioFrames.get();
    }

    /** The .h264 file of a session's mirror. */
    public File file(String sid) {
        return new File(folder, "mirror-" + sid + ".h264");
    }

    /** Ends mirroring from the board's side in every session that mirrors; false when none does. */
    public boolean endMirror() {
        boolean any = false;
        for (String sid : files.keySet()) {
            Board.Session s = board.session(sid);
            if (s != null) {
                try {
                    s.send(Wire.Msg.of("mirror_teardown").put("svc", ServiceIds.PHONE_MIRROR_SENDER));
                    any = true;
                } catch (IOException e) {
                    board.log("session " + sid + " gone: " + e.getMessage());
                }
            }
            ended(sid, "by board");
        }
        return any;
    }

    private void play(Board.Session s, Wire.Msg m) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot make " + folder);
        }
        OutputStream old = files.put(s.sid(), new FileOutputStream(file(s.sid())));
        if (old != null) {
            old.close();
        }
        board.log("session " + s.sid() + " mirror play (codecs " + m.body.get("codecs") + ", flag " + m.num("flag", 0)
                + "), asking for h264 " + width + "x" + height);
        s.send(Wire.Msg.of("mirror_request").put("svc", ServiceIds.PHONE_MIRROR_SENDER).put("codec", "h264")
                .put("width", width).put("height", height));
    }

    private void video(Board.Session s, Wire.Msg m) throws IOException {
        OutputStream out = files.get(s.sid());
        if (out == null || m.bin == null) {
            return;
        }
        out.write(m.bin);
        videoBytes.addAndGet(m.bin.length);
        if (videoFrames.incrementAndGet() == 1) {
            board.log("session " + s.sid() + " mirror video: first frame, " + m.bin.length + " bytes");
        }
    }

    private void ended(String sid, String by) {
        OutputStream out = files.remove(sid);
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException ignored) {
            // the count stands
        }
        board.log("session " + sid + " mirror ended " + by + ": " + videoFrames.get() + " video frames, "
                + videoBytes.get() + " bytes in " + file(sid) + ", " + audioFrames.get() + " audio frames");
    }

    private void audit(Board.Session s, String answer, String what) throws IOException {
        board.log("session " + s.sid() + " " + what);
        s.send(Wire.Msg.of(answer).put("svc", ServiceIds.PHONE_SESSION_AUDIT).put("ok", true));
    }
}
