/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of EncoderManager's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.input.client.EncoderManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Makes the touch encoders of its RemoteTouchClient, one per session name.
 */
@Implements(value = EncoderManager.class, isInAndroidSdk = false)
public class ShadowEncoderManager {

    /** The native side of an EncoderManager: the touch client it belongs to. */
    static final class State {
        volatile ShadowRemoteTouchClient.State client;
    }

    @RealObject
    private EncoderManager real;

    @Implementation
    protected static long createNativeInstance() {
        return NativeHandles.put(new State());
    }

    @Implementation
    protected long getNativeEncoder(String encoderName) {
        return NativeHandles.put(new ShadowTouchEncoder.State(NativeHandles.of(real), encoderName));
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }
}
