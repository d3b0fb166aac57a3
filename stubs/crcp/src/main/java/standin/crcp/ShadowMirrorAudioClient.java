/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of MirrorAudioClient's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.audio.client.IAudioSourceFactory;
import com.evrebex.maxhub.crcp.audio.client.MirrorAudioClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import standin.board.ServiceIds;

/**
 * Mirror audio (audio_mirror.c): keeps its audio source factory.
 */
@Implements(value = MirrorAudioClient.class, isInAndroidSdk = false)
public class ShadowMirrorAudioClient {

    @RealObject
    private MirrorAudioClient real;

    @Implementation
    protected static long createNativeInstance(IAudioSourceFactory factory) {
        return NativeHandles.put(new ServiceState(factory));
    }

    @Implementation
    protected static String getServiceId() {
        return ServiceIds.PHONE_AUDIO_CLIENT;
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }
}
