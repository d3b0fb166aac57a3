/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of IAudioSource.Output's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.audio.client.IAudioSource;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Carries encoded audio packets to the board that asked for them: one "audio" message per packet.
 */
@Implements(value = IAudioSource.Output.class, isInAndroidSdk = false)
public class ShadowAudioOutput {

    @RealObject
    private IAudioSource.Output real;

    @Implementation
    protected void send(byte[] data, int len, long time) {
        CrcpSession s = NativeHandles.of(real);
        if (s != null && s.isOpen() && data != null && len > 0 && len <= data.length) {
            s.conn.sendQuietly(Wire.Msg.of("audio").put("svc", ServiceIds.AUDIO_MIRROR_S).put("ts", time)
                    .bin(Arrays.copyOf(data, len)));
        }
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }
}
