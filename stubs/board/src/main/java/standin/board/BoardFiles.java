/*
 * Stand-in for a board (the large screen the app shares to; a device, not served), written for this project.
 * File transfer on the board: it takes files a phone sends into its folder, and offers files to a phone.
 */
package standin.board;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Messages (see {@link Wire}); a path is the sending side's name of a file, the offer's "files" are
 * {path, name, size} objects, an answer's "files" the accepted paths (empty: refused):
 * <pre>
 * phone sends (svc file_transfer.receiver to the board, file_transfer.sender back):
 *   phone -> board  file_offer {files} | file_data {path} + bytes | file_end {path} | file_done | file_cancel {paths}
 *   board -> phone  file_answer {files}
 * board offers (svc file_transfer.receiver to the phone, file_transfer.sender back):
 *   board -> phone  offer {files} | offer_data {path} + bytes | offer_end {path} | offer_done
 *   phone -> board  offer_answer {files} | offer_cancel {paths}
 * </pre>
 * The board answers a phone's offer as its options say (accept or refuse, after a delay: a person at the board
 * taking time), and writes accepted files into its folder.
 */
public final class BoardFiles {

    static final String FILE_OFFER = "file_offer";
    static final String FILE_ANSWER = "file_answer";
    static final String FILE_DATA = "file_data";
    static final String FILE_END = "file_end";
    static final String FILE_DONE = "file_done";
    static final String FILE_CANCEL = "file_cancel";
    static final String OFFER = "offer";
    static final String OFFER_ANSWER = "offer_answer";
    static final String OFFER_DATA = "offer_data";
    static final String OFFER_END = "offer_end";
    static final String OFFER_DONE = "offer_done";
    static final String OFFER_CANCEL = "offer_cancel";

    static final int CHUNK = 64 * 1024;

    private final Board board;
    private final Board.Options options;
    /** Files being received, by session id + path. */
    private final Map<String, OutputStream> incoming = new ConcurrentHashMap<>();
    private final Map<String, File> incomingFiles = new ConcurrentHashMap<>();
    /** Files offered to a phone and cancelled paths, by session id. */
    private final Map<String, Map<String, File>> offers = new ConcurrentHashMap<>();
    private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

    BoardFiles(Board board, Board.Options options) {
        this.board = board;
        this.options = options;
    }

    void install() {
        board.on(FILE_OFFER, this::onOffer);
        board.on(FILE_DATA, (s, m) -> {
            OutputStream out = incoming.get(s.sid() + m.str("path"));
            if (out != null && m.bin != null) {
                out.write(m.bin);
            }
        });
        board.on(FILE_END, (s, m) -> {
            String key = s.sid() + m.str("path");
            OutputStream out = incoming.remove(key);
            File f = incomingFiles.remove(key);
            if (out != null) {
                out.close();
                board.log("session " + s.sid() + " file " + f.getName() + " saved to " + f + " (" + f.length() + " bytes)");
            }
        });
        board.on(FILE_DONE, (s, m) -> board.log("session " + s.sid() + " files done"));
        board.on(FILE_CANCEL, (s, m) -> {
            for (String path : strings(m.body.get("paths"))) {
                cancelled.add(s.sid() + path);
                OutputStream out = incoming.remove(s.sid() + path);
                File f = incomingFiles.remove(s.sid() + path);
                if (out != null) {
                    out.close();
                    f.delete();
                }
                board.log("session " + s.sid() + " phone cancelled " + path);
            }
        });
        board.on(OFFER_ANSWER, this::onOfferAnswer);
        board.on(OFFER_CANCEL, (s, m) -> {
            Map<String, File> offer = offers.get(s.sid());
            for (String path : strings(m.body.get("paths"))) {
                cancelled.add(s.sid() + path);
                if (offer != null) {
                    offer.remove(path);
                }
                board.log("session " + s.sid() + " phone cancelled receiving " + path);
            }
        });
    }

    /** Where the files phones send are written. */
    public File dir() {
        return options.dir != null ? options.dir : new File(System.getProperty("java.io.tmpdir"), "board-" + board.port());
    }

    /** Offers files to the phone of a session; false when there is no such session. */
    public boolean offer(String sid, List<File> files) throws IOException {
        Board.Session s = board.session(sid);
        if (s == null) {
            return false;
        }
        Map<String, File> offer = new LinkedHashMap<>();
        JsonArray list = new JsonArray();
        for (File f : files) {
            offer.put(f.getAbsolutePath(), f);
            cancelled.remove(sid + f.getAbsolutePath());
            list.add(describe(f.getAbsolutePath(), f.getName(), f.length()));
        }
        offers.put(sid, offer);
        board.log("session " + sid + " offering " + offer.keySet());
        s.send(Wire.Msg.of(OFFER).put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("files", list));
        return true;
    }

    static JsonObject describe(String path, String name, long size) {
        JsonObject o = new JsonObject();
        o.addProperty("path", path);
        o.addProperty("name", name);
        o.addProperty("size", size);
        return o;
    }

    private void onOffer(Board.Session s, Wire.Msg m) {
        JsonArray files = m.body.getAsJsonArray("files");
        List<String> names = new ArrayList<>();
        files.forEach(f -> names.add(f.getAsJsonObject().get("name").getAsString() + " (" + f.getAsJsonObject().get("size").getAsLong() + " bytes)"));
        board.log("session " + s.sid() + " phone offers " + names);
        Thread t = new Thread(() -> answer(s, files), "board-answer-" + s.sid());
        t.setDaemon(true);
        t.start();
    }

    private void answer(Board.Session s, JsonArray files) {
        try {
            Thread.sleep(options.fileDelayMs);
        } catch (InterruptedException e) {
            return;
        }
        JsonArray accepted = new JsonArray();
        if (!options.refuseFiles) {
            File dir = dir();
            dir.mkdirs();
            for (JsonElement e : files) {
                String path = e.getAsJsonObject().get("path").getAsString();
                File f = new File(dir, new File(e.getAsJsonObject().get("name").getAsString()).getName());
                if (cancelled.remove(s.sid() + path)) {
                    accepted.add(path); // accepted, but the phone cancelled it already: nothing will come
                    continue;
                }
                try {
                    incoming.put(s.sid() + path, new FileOutputStream(f));
                    incomingFiles.put(s.sid() + path, f);
                    accepted.add(path);
                } catch (IOException ex) {
                    board.log("session " + s.sid() + " cannot write " + f + ": " + ex.getMessage());
                }
            }
        }
        board.log("session " + s.sid() + (accepted.size() == 0 ? " refused the files" : " accepted " + accepted.size() + " files"));
        try {
            s.send(Wire.Msg.of(FILE_ANSWER).put("svc", ServiceIds.FILE_TRANSFER_SENDER).put("files", accepted));
        } catch (IOException e) {
            board.log("session " + s.sid() + " could not answer the offer: " + e.getMessage());
        }
    }

    private void onOfferAnswer(Board.Session s, Wire.Msg m) {
        List<String> accepted = strings(m.body.get("files"));
        Map<String, File> offer = offers.remove(s.sid());
        if (accepted.isEmpty() || offer == null) {
            board.log("session " + s.sid() + " phone refused the files");
            return;
        }
        board.log("session " + s.sid() + " phone accepted " + accepted);
        Thread t = new Thread(() -> {
            try {
                for (String path : accepted) {
                    File f = offer.get(path);
                    if (f == null || cancelled.contains(s.sid() + path)) {
                        continue;
                    }
                    long sent = 0;
                    try (InputStream in = new FileInputStream(f)) {
                        byte[] buf = new byte[CHUNK];
                        for (int n; (n = in.read(buf)) > 0 && !cancelled.contains(s.sid() + path); sent += n) {
                            s.send(Wire.Msg.of(OFFER_DATA).put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("path", path)
                                    .bin(Arrays.copyOf(buf, n)));
                        }
                    }
                    if (cancelled.contains(s.sid() + path)) {
                        board.log("session " + s.sid() + " stopped sending " + f.getName() + " after " + sent + " bytes");
                        continue;
                    }
                    s.send(Wire.Msg.of(OFFER_END).put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("path", path).put("size", sent));
                    board.log("session " + s.sid() + " sent " + f.getName() + " (" + sent + " bytes)");
                }
                s.send(Wire.Msg.of(OFFER_DONE).put("svc", ServiceIds.FILE_TRANSFER_RECEIVER));
            } catch (IOException e) {
                board.log("session " + s.sid() + " sending files failed: " + e.getMessage());
            }
        }, "board-offer-" + s.sid());
        t.setDaemon(true);
        t.start();
    }

    private static List<String> strings(JsonElement e) {
        List<String> list = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(x -> list.add(x.getAsString()));
        }
        return list;
    }
}
