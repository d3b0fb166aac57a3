/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of PhotoBrowseSender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowseSender;
import com.evrebex.maxhub.crcp.photo.sender.PhotoBrowserSenderListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Photo casting (photo_transfer.c): created, named and given its listener.
 */
@Implements(value = PhotoBrowseSender.class, isInAndroidSdk = false)
public class ShadowPhotoBrowseSender {

    @RealObject
    private PhotoBrowseSender real;

    @Implementation
    protected static long createNativeInstance(Object[] args) {
        return NativeHandles.put(new ServiceState(args));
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
