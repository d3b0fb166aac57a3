/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of FileTransferReceiver's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.ErrorCode;
import com.evrebex.maxhub.crcp.transfer.receiver.FileInfo;
import com.evrebex.maxhub.crcp.transfer.receiver.FileTransferReceiver;
import com.evrebex.maxhub.crcp.transfer.receiver.IFileTransferReceiverListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Receives files (file_transfer.receiver): hands the board's offer to the listener (onAcceptRequest); accept
 * answers it (an empty list refuses), and the accepted files are written into the save dir as they arrive, with
 * progress, state 3 (saved, with the saved path) and the finish; cancel stops the named files (the board is told)
 * and drops what arrived of them. Callbacks run on the session's reader thread.
 */
@Implements(value = FileTransferReceiver.class, isInAndroidSdk = false)
public class ShadowFileTransferReceiver {

    static final int STATE_SAVED = 3;

    /** One file on its way in. */
    private static final class Incoming {
        final String name;
        final long size;
        File file;
        OutputStream out;
        long received;

        Incoming(String name, long size) {
            this.name = name;
            this.size = size;
        }
    }

    /** The native side of a FileTransferReceiver. */
    static final class State extends ServiceState {
        volatile String saveDir;
        /** Offered files by ServiceState.fileKey. */
        final Map<String, Incoming> files = new ConcurrentHashMap<>();

        State(Object[] args) {
            super(args);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            IFileTransferReceiverListener l = listener();
            String sid = session.sid;
            String path = msg.str("path");
            Incoming in = path == null ? null : files.get(ServiceState.fileKey(sid, path));
            if (l == null) {
                super.onMessage(session, msg);
            } else if ("offer".equals(msg.type())) {
                List<FileInfo> infos = new ArrayList<>();
                for (JsonElement e : msg.body.getAsJsonArray("files")) {
                    String p = e.getAsJsonObject().get("path").getAsString();
                    files.put(ServiceState.fileKey(sid, p), new Incoming(e.getAsJsonObject().get("name").getAsString(), e.getAsJsonObject().get("size").getAsLong()));
                    infos.add(new FileInfo(p));
                }
                CrcpState.guard("onAcceptRequest", () -> l.onAcceptRequest(sid, infos.toArray(new FileInfo[0])));
            } else if ("offer_data".equals(msg.type()) && in != null && msg.bin != null) {
                try {
                    if (in.out == null) {
                        in.file = new File(saveDir, new File(in.name).getName());
                        in.out = new FileOutputStream(in.file);
                    }
                    in.out.write(msg.bin);
                    in.received += msg.bin.length;
                    double progress = in.size > 0 ? (double) in.received / in.size : 1.0;
                    CrcpState.guard("onProgressUpdated", () -> l.onProgressUpdated(sid, path, progress));
                } catch (IOException e) {
                    files.remove(ServiceState.fileKey(sid, path));
                    close(in, true);
                    CrcpState.guard("onError", () -> l.onError(sid, path, ErrorCode.FILE_TRANSFER_FILE_WRITE_FAILED));
                }
            } else if ("offer_end".equals(msg.type()) && in != null) {
                files.remove(ServiceState.fileKey(sid, path));
                close(in, false);
                if (in.file == null && in.size == 0) {
                    in.file = new File(saveDir, new File(in.name).getName());
                    try {
                        new FileOutputStream(in.file).close();
                    } catch (IOException e) {
                        in.file = null;
                    }
                }
                if (in.file == null || in.file.length() != in.size) {
                    CrcpState.guard("onError", () -> l.onError(sid, path, ErrorCode.FILE_TRANSFER_SIZE_MISMATCH));
                } else {
                    if (in.size == 0) {
                        CrcpState.guard("onProgressUpdated", () -> l.onProgressUpdated(sid, path, 1.0));
                    }
                    CrcpState.guard("onStateChanged", () -> l.onStateChanged(sid, path, STATE_SAVED, in.file.getAbsolutePath()));
                }
            } else if ("offer_done".equals(msg.type())) {
                CrcpState.guard("onFinished", () -> l.onFinished(sid));
            } else if (!"offer_data".equals(msg.type()) && !"offer_end".equals(msg.type())) {
                super.onMessage(session, msg);
            } // else: the rest of a cancelled file, dropped
        }

        static void close(Incoming in, boolean delete) {
            if (in.out != null) {
                try {
                    in.out.close();
                } catch (IOException ignored) {
                    // dropped below or reported by the size check
                }
            }
            if (delete && in.file != null) {
                in.file.delete();
            }
        }
    }

    @RealObject
    private FileTransferReceiver real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.FILE_TRANSFER_RECEIVER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(IFileTransferReceiverListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    @Implementation
    protected void setSaveDir(String dir) {
        State st = NativeHandles.of(real);
        if (st != null) {
            st.saveDir = dir;
        }
    }

    /** Answers the board's offer of that session: these files (none: refused). */
    @Implementation
    protected void accept(String sessionId, String[] paths) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sessionId);
        if (s == null) {
            return;
        }
        JsonArray list = new JsonArray();
        for (String p : paths) {
            list.add(p);
        }
        IFileTransferReceiverListener l = st.listener();
        if (paths.length == 0) {
            st.files.keySet().removeIf(k -> k.startsWith(ServiceState.fileKey(sessionId, "")));
        } else if (st.saveDir == null) {
            for (String p : paths) {
                st.files.remove(ServiceState.fileKey(sessionId, p));
                list.remove(new com.google.gson.JsonPrimitive(p));
                if (l != null) {
                    CrcpState.callBack("onError", () -> l.onError(sessionId, p, ErrorCode.FILE_TRANSFER_FILE_OPEN_FAIL));
                }
            }
        } else if (l != null) {
            CrcpState.guard("onStarted", () -> l.onStarted(sessionId));
        }
        s.conn.sendQuietly(Wire.Msg.of("offer_answer").put("svc", ServiceIds.FILE_TRANSFER_SENDER).put("files", list));
    }

    /** Stops receiving the files: the board is told and what arrived of them is dropped. */
    @Implementation
    protected void cancel(String sessionId, String[] paths) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sessionId);
        if (s == null) {
            return;
        }
        JsonArray list = new JsonArray();
        for (String p : paths) {
            list.add(p);
            Incoming in = st.files.remove(ServiceState.fileKey(sessionId, p));
            if (in != null) {
                State.close(in, true);
            }
        }
        s.conn.sendQuietly(Wire.Msg.of("offer_cancel").put("svc", ServiceIds.FILE_TRANSFER_SENDER).put("paths", list));
    }
}
