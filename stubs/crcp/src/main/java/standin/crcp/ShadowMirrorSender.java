/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorSender's native methods.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.ErrorCode;
import com.evrebex.maxhub.crcp.video.sender.DataSender;
import com.evrebex.maxhub.crcp.video.sender.IDataController;
import com.evrebex.maxhub.crcp.video.sender.IVideoSourceFactory;
import com.evrebex.maxhub.crcp.video.sender.MirrorSender;
import com.evrebex.maxhub.crcp.video.sender.VideoSenderListener;

import com.google.gson.JsonArray;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Sends this phone's screen (video_mirror.s, played by the board's video_mirror.c). play asks each board to play
 * (mirror_play); a board that takes it asks for video (mirror_request with its screen size), and then, as the native
 * side does, a data controller is made from the factory and given a DataSender, the size and start, and the
 * listener hears onPlay. teardown ends it at every board; a board's own mirror_teardown ends it there and the listener
 * hears onTeardown.
 */
@Implements(value = MirrorSender.class, isInAndroidSdk = false)
public class ShadowMirrorSender {

    /** The native side of a MirrorSender. */
    static final class State extends ServiceState {
        /** The data controller playing to each session. */
        final Map<String, IDataController> playing = new ConcurrentHashMap<>();

        State(Object factory) {
            super(factory);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            VideoSenderListener l = listener();
            if ("mirror_request".equals(msg.type())) {
                IVideoSourceFactory factory = (IVideoSourceFactory) args[0];
                IDataController dc = factory.createDataController(msg.str("codec"));
                playing.put(session.sid, dc);
                dc.setSender(new DataSender(NativeHandles.put(new DataSenderState(session))));
                dc.setMaxOutputSize(msg.num("width", 0), msg.num("height", 0));
                dc.start();
                if (l != null) {
                    CrcpState.guard("onPlay", () -> l.onPlay(session.sid));
                }
            } else if ("mirror_teardown".equals(msg.type())) {
                IDataController dc = playing.remove(session.sid);
                if (dc != null) {
                    dc.teardown();
                }
                if (l != null) {
                    CrcpState.guard("onTeardown", () -> l.onTeardown(session.sid));
                }
            } else {
                super.onMessage(session, msg);
            }
        }
    }

    /** The native side of a DataSender: the session its frames go to. */
    static final class DataSenderState {
        final CrcpSession session;

        DataSenderState(CrcpSession session) {
            this.session = session;
        }
    }

    @RealObject
    private MirrorSender real;

    @Implementation
    protected static long createNativeInstance(IVideoSourceFactory factory) {
        return NativeHandles.put(new State(factory));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_MIRROR_SENDER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(VideoSenderListener listener) {
        State st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    @Implementation
    protected void play(String client, int renderModel) {
        play(new String[]{client}, renderModel);
    }

    /** Asks the board of each session to play; a session not open gives onError. */
    @Implementation
    protected void play(String[] clients, int renderModel) {
        State st = NativeHandles.of(real);
        if (st == null || st.crcp == null) {
            return;
        }
        for (String sid : clients) {
            CrcpSession s = st.crcp.session(sid);
            if (s == null) {
                VideoSenderListener l = st.listener();
                if (l != null) {
                    CrcpState.callBack("onError", () -> l.onError(sid, ErrorCode.CRCP_CLOSED_CONNECTION));
                }
                continue;
            }
            JsonArray codecs = new JsonArray();
            for (String c : ((IVideoSourceFactory) st.args[0]).getEncoderList()) {
                codecs.add(c);
            }
            s.conn.sendQuietly(Wire.Msg.of("mirror_play").put("svc", ServiceIds.VIDEO_MIRROR_C)
                    .put("flag", renderModel).put("codecs", codecs));
        }
    }

    /** Ends mirroring at every board it plays to; the data controllers are torn down. */
    @Implementation
    protected void teardown() {
        State st = NativeHandles.of(real);
        if (st == null) {
            return;
        }
        List<String> sids = new ArrayList<>(st.playing.keySet());
        for (String sid : sids) {
            IDataController dc = st.playing.remove(sid);
            CrcpSession s = st.crcp == null ? null : st.crcp.session(sid);
            if (s != null) {
                s.conn.sendQuietly(Wire.Msg.of("mirror_teardown").put("svc", ServiceIds.VIDEO_MIRROR_C));
            }
            if (dc != null) {
                dc.teardown();
            }
        }
        Log.i(ServiceState.TAG, "mirror torn down at " + sids);
    }

    @Implementation
    protected void keepAspectRatio(boolean enable) {
        State st = NativeHandles.of(real);
        CrcpState crcp = st == null ? null : st.crcp;
        if (crcp != null) {
            for (String sid : st.playing.keySet()) {
                CrcpSession s = crcp.session(sid);
                if (s != null) {
                    s.conn.sendQuietly(Wire.Msg.of("mirror_aspect").put("svc", ServiceIds.VIDEO_MIRROR_C).put("keep", enable));
                }
            }
        }
    }
}
