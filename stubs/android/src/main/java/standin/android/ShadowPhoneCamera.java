/*
 * Stand-in for the phone's camera (Robolectric's Camera gives no frames of its own), written for this project.
 */
package standin.android;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's camera, which opens only with the camera permission and remembers the camera last opened so that what it sees ({@link #show}) reaches the
 * app as preview frames while it is previewing.
 */
@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera {

    private static volatile Camera opened;

    @Implementation
    protected static Camera open() {
        checkPermission();
        return opened = ShadowCamera.open();
    }

    @Implementation
    protected static Camera open(int cameraId) {
        checkPermission();
        return opened = ShadowCamera.open(cameraId);
    }

    /** As on a phone, an app without the camera permission cannot connect to the camera. */
    private static void checkPermission() {
        if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    /** The camera sees this picture (in its preview format): one preview frame for the app, if it is previewing. */
    public static boolean show(byte[] frame) {
        Camera c = opened;
        if (c == null || !shadowOf(c).isPreviewing() || shadowOf(c).isReleased()) {
            return false;
        }
        shadowOf(c).invokePreviewCallback(frame);
        return true;
    }
}
