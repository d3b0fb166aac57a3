/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MediaPlaySender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.media.sender.MediaPlaySender;
import com.evrebex.maxhub.crcp.media.sender.MediaPlaySenderListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Media casting (media_transfer.c): sends the show and control commands to the board of every open session (the
 * board fetches the media from http://ip:port/url) and hands the board's answers to the listener, on the session's
 * reader thread.
 */
@Implements(value = MediaPlaySender.class, isInAndroidSdk = false)
public class ShadowMediaPlaySender {

    /** The native side of a MediaPlaySender. */
    static final class State extends ServiceState {
        State(Object[] args) {
            super(args);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            MediaPlaySenderListener l = listener();
            String state = msg.str("state");
            if (l == null) {
                super.onMessage(session, msg);
            } else if ("media_result".equals(msg.type())) {
                CrcpState.guard("onMedia", msg.bool("ok") ? l::onMediaSuccess : l::onMediaFail);
            } else if ("media_time".equals(msg.type())) {
                CrcpState.guard("onMediaPlayTime", () -> l.onMediaPlayTime(msg.num("ms", -1)));
            } else if ("media_state".equals(msg.type()) && "play".equals(state)) {
                CrcpState.guard("onMediaPlay", l::onMediaPlay);
            } else if ("media_state".equals(msg.type()) && "pause".equals(state)) {
                CrcpState.guard("onMediaPause", l::onMediaPause);
            } else if ("media_state".equals(msg.type()) && "exit".equals(state)) {
                CrcpState.guard("onExitMediaByServer", () -> l.onExitMediaByServer(msg.num("reason", 0)));
            } else {
                super.onMessage(session, msg);
            }
        }
    }

    @RealObject
    private MediaPlaySender real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new State(args));
    }

    private boolean send(Wire.Msg msg) {
        return ShadowPhotoBrowseSender.sendToBoards(NativeHandles.of(real), ServiceIds.MEDIA_TRANSFER_S, msg);
    }

    @Implementation
    protected void sendMediaShowCommand(String ip, int port, String url, String name, int type) {
        if (!send(Wire.Msg.of("media_show").put("ip", ip).put("port", port).put("url", url).put("name", name).put("type", type))) {
            State st = NativeHandles.of(real);
            MediaPlaySenderListener l = st == null ? null : st.listener();
            if (l != null) {
                CrcpState.callBack("onMediaFail", l::onMediaFail);
            }
        }
    }

    @Implementation
    protected void sendChangeVolumeCommand(int step) {
        send(Wire.Msg.of("media_volume").put("step", step));
    }

    @Implementation
    protected void sendMediaStartCommand() {
        send(Wire.Msg.of("media_play"));
    }

    @Implementation
    protected void sendMediaPauseCommand() {
        send(Wire.Msg.of("media_pause"));
    }

    @Implementation
    protected void sendMediaProgressCommand(double ratio) {
        send(Wire.Msg.of("media_progress").put("ratio", ratio));
    }

    @Implementation
    protected void sendExitMediaCommand() {
        send(Wire.Msg.of("media_exit"));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_MEDIA_PLAY;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(MediaPlaySenderListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
