/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of FileTransferSender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.ErrorCode;
import com.evrebex.maxhub.crcp.transfer.sender.FileTransferSender;
import com.evrebex.maxhub.crcp.transfer.sender.IFileReader;
import com.evrebex.maxhub.crcp.transfer.sender.IFileReaderFactory;
import com.evrebex.maxhub.crcp.transfer.sender.IFileTransferSenderListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Sends files (file_transfer.sender): offers the files to the board of the session (name and size from the
 * app's IFileReaderFactory readers); once the board answers, reads each accepted file through its reader and sends
 * it in chunks, reporting progress, state (2 sending, 3 sent) and the finish to the listener. An answer with no
 * files is a refusal (onAcceptConfirmed with null). cancel stops the named files (the board is told).
 */
@Implements(value = FileTransferSender.class, isInAndroidSdk = false)
public class ShadowFileTransferSender {

    static final int STATE_SENDING = 2;
    static final int STATE_SENT = 3;
    private static final int CHUNK = 64 * 1024;

    /** The native side of a FileTransferSender. */
    static final class State extends ServiceState {
        /** Readers of the files offered, by ServiceState.fileKey; the cancelled ones keyed alike. */
        final Map<String, IFileReader> readers = new ConcurrentHashMap<>();
        final Set<String> cancelled = ConcurrentHashMap.newKeySet();

        State(IFileReaderFactory factory) {
            super(factory);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            IFileTransferSenderListener l = listener();
            if (!"file_answer".equals(msg.type()) || l == null) {
                super.onMessage(session, msg);
                return;
            }
            List<String> accepted = new ArrayList<>();
            for (JsonElement e : msg.body.getAsJsonArray("files")) {
                accepted.add(e.getAsString());
            }
            String sid = session.sid;
            CrcpState.guard("onAcceptConfirmed", () -> l.onAcceptConfirmed(sid, accepted.isEmpty() ? null : accepted.toArray(new String[0])));
            if (accepted.isEmpty()) {
                readers.keySet().removeIf(k -> k.startsWith(ServiceState.fileKey(sid, "")));
                return;
            }
            Thread t = new Thread(() -> send(session, l, accepted), "crcp-file-sender-" + sid);
            t.setDaemon(true);
            t.start();
        }

        private void send(CrcpSession session, IFileTransferSenderListener l, List<String> paths) {
            String sid = session.sid;
            CrcpState.guard("onStarted", () -> l.onStarted(sid));
            for (String path : paths) {
                IFileReader reader = readers.remove(ServiceState.fileKey(sid, path));
                if (reader == null || cancelled.remove(ServiceState.fileKey(sid, path))) {
                    continue;
                }
                int error = sendFile(session, l, path, reader);
                reader.close();
                if (error != 0) {
                    CrcpState.guard("onError", () -> l.onError(sid, path, error));
                }
            }
            session.conn.sendQuietly(Wire.Msg.of("file_done").put("svc", ServiceIds.FILE_TRANSFER_RECEIVER));
            CrcpState.guard("onFinished", () -> l.onFinished(sid));
        }

        /** 0, or the ErrorCode it failed with. */
        private int sendFile(CrcpSession session, IFileTransferSenderListener l, String path, IFileReader reader) {
            String sid = session.sid;
            if (!reader.open()) {
                return ErrorCode.FILE_TRANSFER_FILE_OPEN_FAIL;
            }
            long size = reader.size();
            long sent = 0;
            CrcpState.guard("onStateChanged", () -> l.onStateChanged(sid, path, STATE_SENDING));
            ByteBuffer buffer = ByteBuffer.allocate(CHUNK);
            while (!reader.eof()) {
                if (cancelled.remove(ServiceState.fileKey(sid, path))) {
                    return 0;
                }
                buffer.clear();
                int n = reader.read(buffer, CHUNK);
                if (n < 0) {
                    return ErrorCode.FILE_TRANSFER_FILE_READ_FAILED;
                }
                if (n == 0) {
                    continue;
                }
                try {
                    session.send(Wire.Msg.of("file_data").put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("path", path)
                            .bin(Arrays.copyOf(buffer.array(), n)));
                } catch (java.io.IOException e) {
                    return ErrorCode.FILE_TRANSFER_NETWORK_ERROR;
                }
                sent += n;
                double progress = size > 0 ? (double) sent / size : 1.0;
                CrcpState.guard("onProgressUpdated", () -> l.onProgressUpdated(sid, path, progress));
            }
            if (sent != size) {
                return ErrorCode.FILE_TRANSFER_SIZE_MISMATCH;
            }
            if (size == 0) {
                CrcpState.guard("onProgressUpdated", () -> l.onProgressUpdated(sid, path, 1.0));
            }
            session.conn.sendQuietly(Wire.Msg.of("file_end").put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("path", path));
            CrcpState.guard("onStateChanged", () -> l.onStateChanged(sid, path, STATE_SENT));
            return 0;
        }
    }

    @RealObject
    private FileTransferSender real;

    @Implementation
    protected static long createNativeInstance(IFileReaderFactory factory) {
        return NativeHandles.put(new State(factory));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.FILE_TRANSFER_SENDER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(IFileTransferSenderListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    /** Offers the files to the board of the session; without a session or reader factory each file fails. */
    @Implementation
    protected void sendFiles(String sessionId, String[] paths) {
        State st = NativeHandles.of(real);
        IFileTransferSenderListener l = st == null ? null : st.listener();
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sessionId);
        IFileReaderFactory factory = st == null ? null : (IFileReaderFactory) st.args[0];
        if (s == null || factory == null) {
            for (String path : paths) {
                if (l != null) {
                    CrcpState.callBack("onError", () -> l.onError(sessionId, path, s == null
                            ? ErrorCode.FILE_TRANSFER_SESSION_DISCONNECTED : ErrorCode.FILE_TRANSFER_FILE_OPEN_FAIL));
                }
            }
            return;
        }
        JsonArray files = new JsonArray();
        for (String path : paths) {
            IFileReader reader = factory.createFileReader(path);
            st.readers.put(ServiceState.fileKey(sessionId, path), reader);
            st.cancelled.remove(ServiceState.fileKey(sessionId, path));
            JsonObject f = new JsonObject();
            f.addProperty("path", path);
            f.addProperty("name", path.substring(path.lastIndexOf('/') + 1));
            f.addProperty("size", reader.size());
            files.add(f);
        }
        s.conn.sendQuietly(Wire.Msg.of("file_offer").put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("files", files));
    }

    /** Stops sending the files (those not started yet are dropped) and tells the board. */
    @Implementation
    protected void cancel(String sessionId, String[] paths) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sessionId);
        if (st == null || s == null) {
            return;
        }
        JsonArray list = new JsonArray();
        for (String path : paths) {
            st.cancelled.add(ServiceState.fileKey(sessionId, path));
            list.add(path);
        }
        s.conn.sendQuietly(Wire.Msg.of("file_cancel").put("svc", ServiceIds.FILE_TRANSFER_RECEIVER).put("paths", list));
    }
}
