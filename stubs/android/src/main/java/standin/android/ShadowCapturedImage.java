/*
 * Stand-in for the pixels of an ImageReader's images (the native buffer queue), which Robolectric's own shadow
 * leaves out, written for this project.
 */
package standin.android;

import android.graphics.ImageFormat;
import android.media.ImageReader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Robolectric's image of an ImageReader, with its one RGBA_8888 plane: the frame last mirrored into the reader's
 * surface ({@link Compositor}), rows of width * 4 bytes; a camera's YUV_420_888 image has the three planes of
 * {@link ShadowCameraSession#yuvPlanes}.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
public class ShadowCapturedImage extends ShadowImageReader.ShadowSurfaceImage {

    @RealObject
    private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
        ImageReader reader = ReflectionHelpers.callInstanceMethod(image, "getReader");
        if (reader.getImageFormat() == ImageFormat.YUV_420_888) {
            return ShadowCameraSession.yuvPlanes(image, reader);
        }
        int w = reader.getWidth();
        int h = reader.getHeight();
        byte[] px = Compositor.rgba(w, h, Compositor.posted(reader.getSurface()));
        ByteBuffer buffer = ByteBuffer.allocateDirect(px.length);
        buffer.put(px).rewind();
        Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane", false,
                image.getClass().getClassLoader());
        Constructor<?> c = planeClass.getDeclaredConstructor(image.getClass(), int.class, int.class, ByteBuffer.class);
        c.setAccessible(true);
        Object planes = Array.newInstance(planeClass, 1);
        Array.set(planes, 0, c.newInstance(image, w * 4, 4, buffer));
        return planes;
    }
}
