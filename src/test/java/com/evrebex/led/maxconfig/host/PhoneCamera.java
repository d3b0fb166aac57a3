package com.evrebex.led.maxconfig.host;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.TextureView;

import com.evrebex.maxhub.screensharesdk.CameraMirrorManager;
import com.evrebex.maxhub.screensharesdk.MirrorManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;

import java.util.function.Consumer;

import standin.android.ShadowCameraSession;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's sdk/cameraMirror/MS step: the person mirrors the phone's camera through the SDK (no Flutter call): the phone
 * has a back and a front camera, the camera view appears on screen, camera mirroring runs for MS ms, switching to
 * the front camera half way, then stops and the camera closes.
 */
public final class PhoneCamera {
    private PhoneCamera() {
    }

    /** The phone's cameras: "0" at the back, "1" in front, as on most phones. */
    public static void install(Context context) {
        shadowOf((android.app.Application) context.getApplicationContext()).grantPermissions(Manifest.permission.CAMERA);
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameras).addCamera("0", ShadowCameraSession.camera(CameraCharacteristics.LENS_FACING_BACK, 90));
        shadowOf(cameras).addCamera("1", ShadowCameraSession.camera(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    /** Puts a camera view on the activity and hands it to the SDK; its surface then becomes available. */
    public static CameraMirrorManager open(Activity activity, Consumer<String> out) {
        CameraMirrorManager camera = ScreenShare.getInstance().getCameraMirrorManager();
        camera.addListener(new MirrorManager.Listener() {
            @Override public void onExit() { out.accept("camera mirror: onExit"); }
            @Override public void onSuccess() { out.accept("camera mirror: onSuccess"); }
            @Override public void onRequestDenied() { out.accept("camera mirror: onRequestDenied"); }
            @Override public void onMirrorExitByServer() { out.accept("camera mirror: onMirrorExitByServer"); }
            @Override public void onSessionAuditError() { out.accept("camera mirror: onSessionAuditError"); }
            @Override public void onError(String message, int code) { out.accept("camera mirror: onError " + message + " " + code); }
        });
        TextureView view = new TextureView(activity);
        activity.addContentView(view, new android.view.ViewGroup.LayoutParams(1280, 720));
        camera.initCamera(activity, view);
        SurfaceTexture texture = new SurfaceTexture(0);
        view.setSurfaceTexture(texture);
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1280, 720);
        return camera;
    }

    static void mirror(Activity activity, long ms, Consumer<String> out) {
        install(activity);
        CameraMirrorManager camera = open(activity, out);
        camera.startCameraMirror();
        out.accept("startCameraMirror");
        DartSide.waitFor(() -> false, ms / 2);
        out.accept("status " + ScreenShare.getInstance().getStatus() + ", mirror status " + camera.getMirrorStatus());
        camera.switchCamera();
        out.accept("switchCamera");
        DartSide.waitFor(() -> false, ms / 2);
        camera.stopMirror();
        camera.closeCamera();
        out.accept("stopMirror, closeCamera: status " + ScreenShare.getInstance().getStatus());
    }
}
