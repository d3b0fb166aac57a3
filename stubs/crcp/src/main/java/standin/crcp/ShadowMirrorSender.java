/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorSender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.video.sender.IVideoSourceFactory;
import com.evrebex.maxhub.crcp.video.sender.MirrorSender;
import com.evrebex.maxhub.crcp.video.sender.VideoSenderListener;
import com.evrebex.maxhub.crcp.video.sender.VideoSourceHubFactoryStub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Sends this phone's screen (video_mirror.s, played by the board's video_mirror.c): keeps its video source factory,
 * its listener and whether multicast is on.
 */
@Implements(value = MirrorSender.class, isInAndroidSdk = false)
public class ShadowMirrorSender {

    /** The native side of a MirrorSender. */
    static final class State extends ServiceState {
        volatile boolean multiCast;

        State(Object factory) {
            super(factory);
        }
    }

    @RealObject
    private MirrorSender real;

    @Implementation
    protected static long createNativeInstance(IVideoSourceFactory factory) {
        return NativeHandles.put(new State(factory));
    }

    @Implementation
    protected static long createNativeInstance(VideoSourceHubFactoryStub factory) {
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

    /** Mirroring then goes to every session's board, not only the first. */
    @Implementation
    protected void enableMultiCast() {
        State st = NativeHandles.of(real);
        if (st != null) {
            st.multiCast = true;
        }
    }
}
