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

/**
 * Media casting (media_transfer.c): created, named and given its listener.
 */
@Implements(value = MediaPlaySender.class, isInAndroidSdk = false)
public class ShadowMediaPlaySender {

    @RealObject
    private MediaPlaySender real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new ServiceState(args));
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
