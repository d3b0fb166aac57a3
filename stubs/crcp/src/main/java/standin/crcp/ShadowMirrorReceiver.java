/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorReceiver's native methods.
 */
package standin.crcp;

import android.util.Log;

import com.evrebex.maxhub.crcp.video.receiver.IVideoSink;
import com.evrebex.maxhub.crcp.video.receiver.MirrorReceiver;
import com.evrebex.maxhub.crcp.video.receiver.ResponseMirror;
import com.evrebex.maxhub.crcp.video.receiver.VideoReceiverListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Receives the board's screen (video_mirror.c): playFrom asks the board to stream; the board's request is handed to
 * the listener's requestMirrorVideo with a ResponseMirror, whose answer names the IVideoSink that then gets every
 * H.264 frame through feedData. teardownFrom ends the stream.
 */
@Implements(value = MirrorReceiver.class, isInAndroidSdk = false)
public class ShadowMirrorReceiver {

    /** The native side of a MirrorReceiver: the sink of each session that is streaming. */
    static final class State extends ServiceState {
        final Map<String, IVideoSink> sinks = new ConcurrentHashMap<>();

        State(String[] usedIds) {
            super((Object) usedIds);
        }

        @Override
        void onMessage(CrcpSession session, Wire.Msg msg) {
            VideoReceiverListener l = listener();
            switch (msg.type()) {
                case "mirror_request": {
                    if (l == null) {
                        return;
                    }
                    Answer answer = new Answer(this, session);
                    ResponseMirror response = new ResponseMirror(NativeHandles.put(answer));
                    CrcpState.guard("requestMirrorVideo", () -> l.requestMirrorVideo(session.sid, msg.str("encoder"),
                            msg.bool("keepAspect"), msg.num("mode", 0), response));
                    if (answer.code == 0 && answer.sink != null) {
                        CrcpState.guard("onPlay", () -> l.onPlay(session.sid));
                    }
                    break;
                }
                case "mirror_frame": {
                    IVideoSink sink = sinks.get(session.sid);
                    if (sink != null && msg.bin != null && !sink.feedData(ByteBuffer.wrap(msg.bin), msg.num("pts", 0))) {
                        Log.w(TAG, "board screen frame dropped: the sink is full");
                    }
                    break;
                }
                default:
                    super.onMessage(session, msg);
            }
        }

        /** Ends the stream of a session: the board stops sending, the sink is closed, the listener hears it. */
        void teardown(String sid) {
            CrcpSession s = crcp == null ? null : crcp.session(sid);
            if (s != null) {
                s.conn.sendQuietly(Wire.Msg.of("mirror_teardown").put("svc", ServiceIds.VIDEO_MIRROR_S));
            }
            IVideoSink sink = sid == null ? null : sinks.remove(sid);
            VideoReceiverListener l = listener();
            if (sink != null) {
                CrcpState.guard("close", sink::close);
                if (l != null) {
                    CrcpState.guard("onTeardown", () -> l.onTeardown(sid));
                }
            }
        }
    }

    /** The native side of a ResponseMirror: the request it answers. */
    static final class Answer {
        final State receiver;
        final CrcpSession session;
        volatile int code = -1;
        volatile IVideoSink sink;

        Answer(State receiver, CrcpSession session) {
            this.receiver = receiver;
            this.session = session;
        }
    }

    @RealObject
    private MirrorReceiver real;

    @Implementation
    protected static long createNativeInstance(String[] usedIds) {
        return NativeHandles.put(new State(usedIds));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_MIRROR_RECEIVER;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(VideoReceiverListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }

    /** Asks the board of that session for its screen; dropped (and logged) when there is no such session. */
    @Implementation
    protected void playFrom(String clientId, int renderVideoType) {
        send(clientId, Wire.Msg.of("mirror_play").put("svc", ServiceIds.VIDEO_MIRROR_S).put("render", renderVideoType));
    }

    @Implementation
    protected void requestKeyFrameFrom(String clientId) {
        send(clientId, Wire.Msg.of("mirror_keyframe").put("svc", ServiceIds.VIDEO_MIRROR_S));
    }

    @Implementation
    protected void teardownFrom(String clientId) {
        State st = NativeHandles.of(real);
        if (st != null) {
            st.teardown(clientId);
        }
    }

    private void send(String sid, Wire.Msg msg) {
        State st = NativeHandles.of(real);
        CrcpSession s = st == null || st.crcp == null ? null : st.crcp.session(sid);
        if (s == null) {
            Log.w(ServiceState.TAG, msg.type() + ": no session " + sid);
            return;
        }
        s.conn.sendQuietly(msg);
    }
}
