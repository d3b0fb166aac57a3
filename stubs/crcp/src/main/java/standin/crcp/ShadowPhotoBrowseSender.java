/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of PhotoBrowseSender's native methods.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowseSender;
import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowserSenderListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.List;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Photo casting (photo_transfer.c): sends the show, scale and exit commands to the board of every open session
 * (the board fetches the photo from the URL it is given) and hands the board's answers to the listener, on the
 * session's reader thread.
 */
@Implements(value = PhotoBrowseSender.class, isInAndroidSdk = false)
public class ShadowPhotoBrowseSender {

    /** The native side of a PhotoBrowseSender. */
    static final class State extends ServiceState {
        State(Object[] args) {
            super(args);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            PhotoBrowserSenderListener l = listener();
            if (l == null) {
                super.onMessage(session, msg);
            } else if ("photo_result".equals(msg.type())) {
                CrcpState.guard("onPhoto", msg.bool("ok") ? l::onPhotoSuccess : l::onPhotoFail);
            } else if ("photo_scale".equals(msg.type())) {
                CrcpState.guard("onScale", () -> l.onScale(msg.body.get("x").getAsDouble(), msg.body.get("y").getAsDouble(),
                        msg.body.get("scale").getAsDouble()));
            } else if ("photo_exit".equals(msg.type())) {
                CrcpState.guard("onExitPhotoByServer", l::onExitPhotoByServer);
            } else {
                super.onMessage(session, msg);
            }
        }
    }

    @RealObject
    private PhotoBrowseSender real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
    }

    /** Sends to the board of every open session of the Crcp the service was added to; false when there is none. */
    static boolean sendToBoards(ServiceState st, String boardService, Wire.Msg msg) {
        List<CrcpSession> sessions = st == null || st.crcp == null ? null : st.crcp.sessions();
        if (sessions == null || sessions.isEmpty()) {
            Log.w(ServiceState.TAG, "no session for " + msg);
            return false;
        }
        msg.put("svc", boardService);
        for (CrcpSession s : sessions) {
            s.conn.sendQuietly(msg);
        }
        return true;
    }

    @Implementation
    protected void sendPhotoShowCommand(int port, String url, double maxScale) {
        State st = NativeHandles.of(real);
        if (!sendToBoards(st, ServiceIds.PHOTO_TRANSFER_S, Wire.Msg.of("photo_show").put("url", url).put("maxScale", maxScale))) {
            PhotoBrowserSenderListener l = st == null ? null : st.listener();
            if (l != null) {
                CrcpState.callBack("onPhotoFail", l::onPhotoFail);
            }
        }
    }

    @Implementation
    protected void sendPhotoScaleCommand(double x, double y, double scale) {
        sendToBoards(NativeHandles.of(real), ServiceIds.PHOTO_TRANSFER_S,
                Wire.Msg.of("photo_scale").put("x", x).put("y", y).put("scale", scale));
    }

    @Implementation
    protected void sendExitPhotoCommand() {
        sendToBoards(NativeHandles.of(real), ServiceIds.PHOTO_TRANSFER_S, Wire.Msg.of("photo_exit"));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_PHOTO_BROWSE;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(PhotoBrowserSenderListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
