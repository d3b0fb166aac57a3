/*
 * Stand-in for the phone's hardware H.264 decoder (Robolectric's MediaCodec has no codecs), written for this
 * project: a codec for Robolectric's ShadowMediaCodec that decodes with jcodec, a served pure-Java H.264 decoder.
 */
package standin.android;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.model.Picture;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * "video/avc" decoder: each input buffer holds an access unit (Annex B, SPS/PPS in band); the output buffer gets
 * the decoded picture as I420 (the Y, U and V planes in a row). {@link #install()} makes it the decoder that
 * MediaCodec.createDecoderByType("video/avc") gives; the start and the tests call it, as a phone has its decoder.
 */
public final class AvcDecoder implements ShadowMediaCodec.CodecConfig.Codec {

    private static final String TAG = "AvcDecoder";
    /** The largest picture it takes: 1920x1088. */
    private static final int MAX_W = 1920, MAX_H = 1088;

    /** Pictures decoded by every instance so far, and the size of the last one. */
    public static final AtomicInteger DECODED = new AtomicInteger();
    public static volatile String lastSize = "";

    private final H264Decoder decoder = new H264Decoder();
    private final byte[][] planes = Picture.create(MAX_W, MAX_H, org.jcodec.common.model.ColorSpace.YUV420J).getData();

    public static void install() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(512 * 1024, MAX_W * MAX_H * 3 / 2, new AvcDecoder()));
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        Log.i(TAG, "configured " + format + (surface != null ? ", drawing into a surface" : ""));
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        Picture p;
        try {
            p = decoder.decodeFrame(in, planes);
        } catch (RuntimeException e) {
            Log.w(TAG, "undecodable access unit: " + e);
            return;
        }
        if (p == null) {
            Log.w(TAG, "no picture in an access unit of " + in.limit() + " bytes");
            return;
        }
        int w = p.getCroppedWidth(), h = p.getCroppedHeight();
        for (int plane = 0; plane < 3; plane++) {
            int pw = plane == 0 ? w : w / 2, ph = plane == 0 ? h : h / 2, stride = p.getPlaneWidth(plane);
            byte[] data = p.getPlaneData(plane);
            for (int r = 0; r < ph && out.remaining() >= pw; r++) {
                for (int c = 0; c < pw; c++) {
                    out.put((byte) (data[r * stride + c] + 128));
                }
            }
        }
        lastSize = w + "x" + h;
        if (DECODED.incrementAndGet() == 1) {
            Log.i(TAG, "first picture decoded: " + lastSize);
        }
    }
}
