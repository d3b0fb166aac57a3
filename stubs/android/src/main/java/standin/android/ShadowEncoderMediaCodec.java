/*
 * Stand-in for the phone's H.264 hardware encoder behind MediaCodec (video/avc, with an input surface), which
 * Robolectric does not have, written for this project. Encoding is done by the served pure-Java encoder
 * org.jcodec:jcodec (standin.x264.I420Encoder).
 */
package standin.android;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import com.wuwang.libyuv.YuvUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.List;

import standin.x264.I420Encoder;

/**
 * Robolectric's MediaCodec, plus an input surface: each frame mirrored into it is turned into I420, queued into a
 * free input buffer (dropped while none is free, as a busy encoder drops frames) and encoded by the codec that
 * {@link #installH264Encoder} registers with Robolectric, so the app's callback gets real H.264 output buffers,
 * key frames flagged.
 */
@Implements(MediaCodec.class)
public class ShadowEncoderMediaCodec extends ShadowMediaCodec {

    /** The largest frame: 1920x1088 in I420, and its encoding. */
    private static final int MAX_BUFFER = 1920 * 1088 * 3 / 2;

    private static final H264 ENCODER = new H264();

    @RealObject
    private MediaCodec codec;

    /** The phone has an H.264 encoder (MediaCodec video/avc). */
    public static void installH264Encoder() {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(MAX_BUFFER, MAX_BUFFER, ENCODER));
    }

    /** As a device's codec, a callback set after configure (before start) still makes it asynchronous. */
    @Implementation
    @Override
    protected void native_setCallback(MediaCodec.Callback callback) {
        super.native_setCallback(callback);
        ReflectionHelpers.setField(ShadowMediaCodec.class, this, "isAsync", callback != null);
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat f = codec.getInputFormat();
        return new InputSurface(f.getInteger(MediaFormat.KEY_WIDTH), f.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** The encoding: one I420 frame in, its NAL units out. */
    static final class H264 implements CodecConfig.Codec {
        volatile I420Encoder encoder;

        @Override
        public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
            int fps = format.containsKey(MediaFormat.KEY_FRAME_RATE) ? format.getInteger(MediaFormat.KEY_FRAME_RATE) : 30;
            int interval = format.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)
                    ? format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) : 1;
            encoder = new I420Encoder(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT),
                    Math.max(1, fps * interval));
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            out.put(encoder.encode(in));
        }
    }

    private final class InputSurface extends Surface implements Compositor.FrameSink {
        private final int width;
        private final int height;

        InputSurface(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void onFrame(long frame, long timeNs) {
            List<Integer> free = ReflectionHelpers.getField(ShadowEncoderMediaCodec.this, "inputBuffersPendingQueuing");
            int index;
            synchronized (free) {
                if (free.isEmpty()) {
                    return;
                }
                index = free.get(0);
            }
            ByteBuffer in = codec.getInputBuffer(index);
            ByteBuffer rgba = ByteBuffer.wrap(Compositor.rgba(width, height, frame));
            YuvUtils.RgbaToI420(0x01001040, rgba, width * 4, in, width, width / 2, width / 2, width, height);
            I420Encoder e = ENCODER.encoder;
            int flags = e != null && e.nextIsKey() ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
            codec.queueInputBuffer(index, 0, width * height * 3 / 2, timeNs / 1000, flags);
        }
    }
}
