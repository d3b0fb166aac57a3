/*
 * Stand-in for libx264-lib (x264 behind the JNI wrapper com.drasarel.x264, not served), written for this project.
 * Robolectric shadow of JniX264's native methods, handing on to org.jcodec:jcodec (I420Encoder).
 */
package standin.x264;

import com.drasarel.x264.encoder.JniX264;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;

/**
 * setParameter sets the size, frame rate and bitrate (a key frame every two seconds of frames); initX264Encode
 * opens, closeX264Encode closes. encoderH264 encodes one I420 frame and calls back H264DataCallBackFunc on the
 * same object with its NAL units, as the native library does.
 */
@Implements(value = JniX264.class, isInAndroidSdk = false)
public class ShadowJniX264 {

    @RealObject
    private JniX264 real;

    private int width;
    private int height;
    private int fps;
    private boolean open;
    private I420Encoder encoder;

    @Implementation
    protected void setParameter(int width, int height, int fps, int bitrate) {
        this.width = width;
        this.height = height;
        this.fps = fps;
        encoder = null;
    }

    @Implementation
    protected void initX264Encode() {
        open = true;
    }

    @Implementation
    protected void closeX264Encode() {
        open = false;
        encoder = null;
    }

    @Implementation
    protected void encoderH264(ByteBuffer directBuffer, int len, long timeStamp) {
        if (!open || width <= 0 || height <= 0 || len < width * height * 3 / 2) {
            return;
        }
        if (encoder == null) {
            encoder = new I420Encoder(width, height, fps > 0 ? fps * 2 : 60);
        }
        ByteBuffer frame = directBuffer.duplicate();
        frame.rewind();
        byte[] nal = encoder.encode(frame);
        ReflectionHelpers.callInstanceMethod(real, "H264DataCallBackFunc",
                ClassParameter.from(byte[].class, nal), ClassParameter.from(int.class, nal.length));
    }
}
