/*
 * Stand-in for a phone camera's sensor and its frame delivery (the camera HAL), which Robolectric does not have,
 * written for this project.
 */
package standin.android;

import android.graphics.Canvas;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Robolectric's capture session, plus a sensor: a repeating request makes the camera deliver {@link #FPS} frames a
 * second into each of the request's target surfaces until the session closes or another request replaces it. What
 * the camera sees is a scene of the stand-in's own (a grey ramp with a bright block moving one step a
 * frame); an ImageReader's YUV_420_888 images read it through {@link #yuvPlanes}.
 */
@Implements(value = CameraCaptureSessionImpl.class, minSdk = 28)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {

    public static final int FPS = 15;

    /** The last frame number delivered into each surface. */
    private static final Map<Surface, Long> POSTED = new WeakHashMap<>();

    @RealObject
    private CameraCaptureSessionImpl session;

    private volatile Thread sensor;

    /** A camera of the phone: its facing (CameraCharacteristics.LENS_FACING_*) and sensor orientation. */
    public static CameraCharacteristics camera(int facing, int orientation) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics s = org.robolectric.shadow.api.Shadow.extract(c);
        s.set(CameraCharacteristics.LENS_FACING, facing);
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        return c;
    }

    @Implementation(minSdk = 28)
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) throws android.hardware.camera2.CameraAccessException {
        stopSensor();
        List<Surface> targets = new ArrayList<>(request.getTargets());
        Thread t = new Thread(() -> deliver(targets), "camera-sensor");
        t.setDaemon(true);
        sensor = t;
        t.start();
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation(minSdk = 28)
    @Override
    protected void close() {
        stopSensor();
        super.close();
    }

    private void stopSensor() {
        Thread t = sensor;
        sensor = null;
        if (t != null) {
            t.interrupt();
        }
    }

    private void deliver(List<Surface> targets) {
        long frame = 0;
        while (sensor == Thread.currentThread()) {
            frame++;
            for (Surface s : targets) {
                try {
                    synchronized (POSTED) {
                        POSTED.put(s, frame);
                    }
                    Canvas c = s.lockCanvas(null);
                    s.unlockCanvasAndPost(c);
                } catch (RuntimeException e) {
                    // a preview surface without a consumer: the frame is lost, as on a phone
                }
            }
            try {
                Thread.sleep(1000 / FPS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * The planes of an ImageReader image of this camera (YUV_420_888, three planes: Y, U, V, pixel stride 1), holding
     * the frame last delivered into the reader's surface; for ImageReader$SurfaceImage.nativeCreatePlanes.
     */
    public static Object yuvPlanes(Object image, ImageReader reader) throws ReflectiveOperationException {
        int w = reader.getWidth();
        int h = reader.getHeight();
        long frame;
        synchronized (POSTED) {
            Long n = POSTED.get(reader.getSurface());
            frame = n == null ? 0 : n;
        }
        byte[] y = new byte[w * h];
        int block = Math.max(8, h / 5);
        int bx = (int) (frame * 8 % Math.max(1, w - block));
        int by = (h - block) / 2;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                boolean inBlock = col >= bx && col < bx + block && row >= by && row < by + block;
                y[row * w + col] = (byte) (inBlock ? 235 : 16 + col * 200 / w);
            }
        }
        byte[] u = new byte[w * h / 4];
        byte[] v = new byte[w * h / 4];
        java.util.Arrays.fill(u, (byte) 128);
        java.util.Arrays.fill(v, (byte) 128);
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
                image.getClass().getClassLoader());
        Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        c.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 3);
        Array.set(planes, 0, c.newInstance(image, w, 1, ByteBuffer.wrap(y)));
        Array.set(planes, 1, c.newInstance(image, w / 2, 1, ByteBuffer.wrap(u)));
        Array.set(planes, 2, c.newInstance(image, w / 2, 1, ByteBuffer.wrap(v)));
        return planes;
    }
}
