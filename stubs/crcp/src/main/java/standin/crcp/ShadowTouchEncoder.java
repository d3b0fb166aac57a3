/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of TouchEncoder's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.input.client.TouchEncoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.Wire;

/**
 * Encodes multi-touch points (x, y as fractions of the screen, and the pointer) for one session's board; they are
 * sent only while that session's touch is open.
 */
@Implements(value = TouchEncoder.class, isInAndroidSdk = false)
public class ShadowTouchEncoder {

    /** The native side of a TouchEncoder: its manager and the session it encodes for. */
    static final class State {
        final ShadowEncoderManager.State manager;
        final String session;

        State(ShadowEncoderManager.State manager, String session) {
            this.manager = manager;
            this.session = session;
        }
    }

    @RealObject
    private TouchEncoder real;

    @Implementation
    protected void absPointDownMT(float x, float y, int pointer) {
        point("down", x, y, pointer);
    }

    @Implementation
    protected void absPointMoveMT(float x, float y, int pointer) {
        point("move", x, y, pointer);
    }

    @Implementation
    protected void absPointUpMT(float x, float y, int pointer) {
        point("up", x, y, pointer);
    }

    /** Drops the pressed points: the board lifts them. */
    @Implementation
    protected void reset() {
        send(Wire.Msg.of("touch").put("action", "reset"));
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    private void point(String action, float x, float y, int pointer) {
        send(Wire.Msg.of("touch").put("action", action).put("x", x).put("y", y).put("pointer", pointer));
    }

    private void send(Wire.Msg msg) {
        State st = NativeHandles.of(real);
        ShadowRemoteTouchClient.State client = st == null || st.manager == null ? null : st.manager.client;
        if (client != null) {
            client.sendTouch(st.session, msg);
        }
    }
}
