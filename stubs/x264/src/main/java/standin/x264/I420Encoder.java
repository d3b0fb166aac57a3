/*
 * Stand-in for libx264-lib (x264 behind the JNI wrapper com.drasarel.x264, not served), written for this project:
 * the H.264 encoding of one I420 frame, done by the served pure-Java encoder org.jcodec:jcodec. Also used by the
 * MediaCodec encoder stand-in of stubs/android.
 */
package standin.x264;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Rect;

import java.nio.ByteBuffer;

/**
 * Encodes I420 frames of one size (Y plane, then U and V planes, tightly packed) into Annex B H.264: start codes,
 * SPS and PPS before every key frame. Every keyInterval-th frame is a key frame.
 */
public final class I420Encoder {

    private final int width;
    private final int height;
    private final int keyInterval;
    private H264Encoder encoder;
    private final Picture picture;
    private final ByteBuffer out;
    private long frames;

    public I420Encoder(int width, int height, int keyInterval) {
        this.width = width;
        this.height = height;
        this.keyInterval = Math.max(1, keyInterval);
        // macroblock-aligned picture, cropped back to the frame size in the SPS
        picture = Picture.createCropped((width + 15) & ~15, (height + 15) & ~15, ColorSpace.YUV420J,
                new Rect(0, 0, width, height));
        out = ByteBuffer.allocate(Math.max(64 * 1024, width * height * 3));
    }

    /** True when the next frame will be a key frame. */
    public synchronized boolean nextIsKey() {
        return frames % keyInterval == 0;
    }

    /** Encodes the frame at the buffer's position (width * height * 3 / 2 bytes); returns the NAL units. */
    public synchronized byte[] encode(ByteBuffer i420) {
        ByteBuffer in = i420.duplicate();
        copyPlane(in, picture.getPlaneData(0), picture.getPlaneWidth(0), width, height);
        copyPlane(in, picture.getPlaneData(1), picture.getPlaneWidth(1), (width + 1) / 2, (height + 1) / 2);
        copyPlane(in, picture.getPlaneData(2), picture.getPlaneWidth(2), (width + 1) / 2, (height + 1) / 2);
        if (nextIsKey()) {
            // a fresh encoder starts with an IDR frame and counts its key interval from there
            encoder = H264Encoder.createH264Encoder();
            encoder.setKeyInterval(keyInterval);
            frames = 0;
        }
        frames++;
        out.clear();
        ByteBuffer data = encoder.encodeFrame(picture, out).getData();
        byte[] nal = new byte[data.remaining()];
        data.get(nal);
        return nal;
    }

    /** jcodec keeps samples as signed bytes (value - 128). */
    private static void copyPlane(ByteBuffer in, byte[] plane, int stride, int w, int h) {
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                plane[y * stride + x] = (byte) ((in.get() & 0xff) - 128);
            }
        }
    }
}
