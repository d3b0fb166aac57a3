/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of RemoteTouchClient's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.input.client.RemoteTouchClient;
import com.evrebex.maxhub.crcp.input.client.EncoderManager;
import com.evrebex.maxhub.crcp.input.client.ITouchClientListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Touches and keys to the board (remote_input.c): keeps its EncoderManager and its listener.
 */
@Implements(value = RemoteTouchClient.class, isInAndroidSdk = false)
public class ShadowRemoteTouchClient {

    @RealObject
    private RemoteTouchClient real;

    @Implementation
    protected static long createNativeInstance(EncoderManager encoderManager) {
        return NativeHandles.put(new ServiceState(encoderManager));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_REMOTE_TOUCH;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }

    @Implementation
    protected void setListener(ITouchClientListener listener) {
        ServiceState st = NativeHandles.of(real);
        if (st != null) {
            st.listener = listener;
        }
    }
}
