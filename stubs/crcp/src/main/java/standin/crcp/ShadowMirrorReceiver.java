/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorReceiver's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.video.receiver.MirrorReceiver;
import com.evrebex.maxhub.crcp.video.receiver.VideoReceiverListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Receives the board's screen (video_mirror.c): keeps the ids it was made with and its listener.
 */
@Implements(value = MirrorReceiver.class, isInAndroidSdk = false)
public class ShadowMirrorReceiver {

    @RealObject
    private MirrorReceiver real;

    @Implementation
    protected static long createNativeInstance(String[] usedIds) {
        return NativeHandles.put(new ServiceState((Object) usedIds));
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
}
