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

/**
 * Robolectric's image of an ImageReader, with its planes: a camera's YUV_420_888 frame ({@link ShadowCameraSession}).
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
        throw new UnsupportedOperationException("no pixels for image format " + reader.getImageFormat());
    }
}
