/*
 * Stand-in for Android's screen mirroring into a projection's virtual display (SurfaceFlinger), which Robolectric
 * does not have, written for this project.
 */
package standin.android;

import android.graphics.Canvas;
import android.hardware.display.VirtualDisplay;
import android.view.Surface;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Mirrors the phone's screen into a virtual display's surface, {@link #FPS} frames a second, until the display is
 * released; a surface set later on the display gets the frames from then on. The screen shown is a test picture of
 * the stand-in's own (colour bars and a white block that moves one step a frame), drawn at the size of whatever
 * consumes the surface. A consumer of this package's own (the encoder's input surface) is handed each frame; any
 * other surface (an ImageReader's) is posted the frame through lockCanvas/unlockCanvasAndPost, and its images
 * read their pixels with {@link #rgba}. A frame drawn with GLES onto a window surface (an app's own frame pacing)
 * reaches that surface's consumer the same way ({@link ShadowFrameEGL14}).
 */
public final class Compositor {

    public static final int FPS = 15;

    private static final int[] BARS = {0xffffff, 0xffff00, 0x00ffff, 0x00ff00, 0xff00ff, 0xff0000, 0x0000ff, 0x202020};
    /** The last frame number posted to each plain surface. */
    private static final Map<Surface, Long> POSTED = new WeakHashMap<>();
    private static volatile long latest;

    /** A surface that takes frames itself. */
    interface FrameSink {
        void onFrame(long frame, long timeNs);
    }

    private Compositor() {
    }

    static void mirrorInto(VirtualDisplay display) {
        Thread t = new Thread(() -> {
            long frame = 0;
            while (display.getToken() != null) {
                Surface s = display.getSurface();
                frame++;
                latest = frame;
                try {
                    present(s, frame);
                    Thread.sleep(1000 / FPS);
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    // the consumer went away between two frames; the display's release ends the loop
                }
            }
        }, "compositor-" + display.getDisplay().getDisplayId());
        t.setDaemon(true);
        t.start();
    }

    /** Hands a frame to a surface's consumer. */
    static void present(Object surface, long frame) {
        if (surface instanceof FrameSink) {
            ((FrameSink) surface).onFrame(frame, System.nanoTime());
        } else if (surface instanceof Surface && ((Surface) surface).isValid()) {
            Surface s = (Surface) surface;
            synchronized (POSTED) {
                POSTED.put(s, frame);
            }
            Canvas c = s.lockCanvas(null);
            s.unlockCanvasAndPost(c);
        }
    }

    /** The frame last mirrored into any virtual display. */
    static long latest() {
        return latest;
    }

    /** The frame last posted to a plain surface (0: none yet). */
    static long posted(Surface s) {
        synchronized (POSTED) {
            Long n = POSTED.get(s);
            return n == null ? 0 : n;
        }
    }

    /** The screen at a frame as RGBA_8888 bytes, rows of width * 4 bytes. */
    static byte[] rgba(int width, int height, long frame) {
        byte[] px = new byte[width * height * 4];
        int block = Math.max(8, height / 6);
        int bx = (int) (frame * 8 % Math.max(1, width - block));
        int by = (height - block) / 2;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean inBlock = x >= bx && x < bx + block && y >= by && y < by + block;
                int rgb = inBlock ? 0xffffff : BARS[x * BARS.length / width];
                int i = (y * width + x) * 4;
                px[i] = (byte) (rgb >> 16);
                px[i + 1] = (byte) (rgb >> 8);
                px[i + 2] = (byte) rgb;
                px[i + 3] = (byte) 0xff;
            }
        }
        return px;
    }
}
