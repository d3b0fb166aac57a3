/*
 * Stand-in for the native library crcp_bundle (the maker's, not served), written for this project.
 * Robolectric shadow of DataSender's native methods.
 */
package standin.crcp;

import com.evrebex.maxhub.crcp.video.sender.DataSender;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;
import java.util.Arrays;

import standin.board.ServiceIds;
import standin.board.Wire;

/**
 * Carries encoded video from the app's data controller to the board that asked for it: one "video" message per
 * packet, the bytes as its payload.
 */
@Implements(value = DataSender.class, isInAndroidSdk = false)
public class ShadowDataSender {

    @RealObject
    private DataSender real;

    /** False when the session is gone or the send failed, as the native sender reports. */
    @Implementation
    protected boolean sendData(byte[] data, int size, long timestamp) {
        ShadowMirrorSender.DataSenderState st = NativeHandles.of(real);
        if (st == null || !st.session.isOpen() || data == null || size <= 0 || size > data.length) {
            return false;
        }
        try {
            st.session.send(Wire.Msg.of("video").put("svc", ServiceIds.VIDEO_MIRROR_C).put("ts", timestamp)
                    .bin(Arrays.copyOf(data, size)));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected void releaseNativeInstance() {
        NativeHandles.remove(real);
    }
}
