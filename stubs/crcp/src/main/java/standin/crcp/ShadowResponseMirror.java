/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of ResponseMirror's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.video.receiver.IVideoSink;
import com.evrebex.maxhub.crcp.video.receiver.ResponseMirror;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * The app's answer to the board's request for a stream: the code goes to the board with the size it wants, and on
 * success the sink is kept for the session's frames.
 */
@Implements(value = ResponseMirror.class, isInAndroidSdk = false)
public class ShadowResponseMirror {

    @RealObject
    private ResponseMirror real;

    @Implementation
    protected void response(int code, IVideoSink videoSink, int width, int height) {
        ShadowMirrorReceiver.Answer a = NativeHandles.of(real);
        if (a == null) {
            return;
        }
        a.code = code;
        a.sink = videoSink;
        if (code == 0 && videoSink != null) {
            a.receiver.sinks.put(a.session.sid, videoSink);
        }
        a.session.conn.sendQuietly(Wire.Msg.of("mirror_response").put("svc", ServiceIds.VIDEO_MIRROR_S)
                .put("code", code).put("width", width).put("height", height));
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }
}
