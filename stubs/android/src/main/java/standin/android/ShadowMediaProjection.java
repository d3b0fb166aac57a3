/*
 * Stand-in for Android's screen mirroring into a projection's virtual display (SurfaceFlinger), which Robolectric
 * does not have, written for this project. Robolectric shadow of MediaProjection.createVirtualDisplay.
 */
package standin.android;

import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * The virtual display is made as the platform makes it (Robolectric's display manager); then, as the system mirrors
 * the screen into it, the {@link Compositor} draws the screen into its surface until it is released.
 */
@Implements(MediaProjection.class)
public class ShadowMediaProjection {

    @RealObject
    private MediaProjection real;

    @Implementation
    protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
            Surface surface, VirtualDisplay.Callback callback, Handler handler) {
        VirtualDisplay display = reflector(Reflector.class, real)
                .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
        if (display != null) {
            Compositor.mirrorInto(display);
        }
        return display;
    }

    @ForType(MediaProjection.class)
    interface Reflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface,
                VirtualDisplay.Callback callback, Handler handler);
    }
}
