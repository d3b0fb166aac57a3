/*
 * Stand-in for the GPU's output to a window surface (EGL eglSwapBuffers), which Robolectric's EGL14 shadow leaves
 * out, written for this project.
 */
package standin.android;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric's EGL14, plus what a swap does: the picture an app draws from the mirrored screen (its texture is fed
 * by the virtual display) reaches the consumer of the window surface it draws on, e.g. an encoder's input surface.
 */
@Implements(EGL14.class)
public class ShadowFrameEGL14 extends ShadowEGL14 {

    private static final Map<EGLSurface, Object> WINDOWS = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object win,
            int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, win, attribs, offset);
        WINDOWS.put(surface, win);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        Object win = WINDOWS.get(surface);
        if (win != null && Compositor.latest() > 0) {
            Compositor.present(win, Compositor.latest());
        }
        return true;
    }

    @Implementation
    protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        WINDOWS.remove(surface);
        return true;
    }
}
