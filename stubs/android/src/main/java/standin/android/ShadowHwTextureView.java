/*
 * Stand-in for the phone's hardware-rendered TextureView (Robolectric renders in software, where a TextureView
 * never gets its SurfaceTexture), written for this project.
 */
package standin.android;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * On a phone the renderer makes a TextureView's SurfaceTexture the first time the laid-out view is drawn, at the
 * view's size, and tells the listener through onSurfaceTextureAvailable. Here that happens when the attached view
 * first gets a size.
 */
@Implements(TextureView.class)
public class ShadowHwTextureView extends ShadowTextureView {

    @RealObject
    private TextureView real;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, real).onSizeChanged(w, h, oldw, oldh);
        if (w <= 0 || h <= 0 || real.getSurfaceTexture() != null || !real.isAttachedToWindow()) {
            return;
        }
        SurfaceTexture texture = new SurfaceTexture(false);
        texture.setDefaultBufferSize(w, h);
        real.setSurfaceTexture(texture);
        TextureView.SurfaceTextureListener listener = real.getSurfaceTextureListener();
        if (listener != null) {
            listener.onSurfaceTextureAvailable(texture, w, h);
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
