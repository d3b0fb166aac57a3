package com.evrebex.led.maxconfig.host;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.evrebex.led.maxconfig.MainActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;

import standin.android.AvcDecoder;
import standin.android.ShadowPhoneCamera;

import static org.robolectric.Shadows.shadowOf;

/**
 * The person and the phone's screen, shared by the start and the tests: opens each activity the app starts (as the
 * system would), does what the person does there (--ui steps), points the camera at a QR code (--scan), answers
 * permission prompts, saves a PNG of an activity, and hands a finished activity's result back to MainActivity.
 * <p>Steps (comma separated): a view id name clicks that view; {@code tap:ID:X:Y} and {@code drag:ID:X1:Y1:X2:Y2}
 * touch the view (X, Y as fractions of its size); {@code pinch:ID:X1:Y1:X2:Y2} moves two fingers apart from those
 * points; {@code back} presses back; {@code wait:MS} lets the app run.
 */
public class Person {
    /** Step lists, one per activity the app opens, in order. */
    public final Deque<String> ui = new ArrayDeque<>();
    /** Where to save a PNG of the activity the app opens (before its last step), or null. */
    public String png;
    /** Text of the QR code the camera sees, or null. */
    public String scan;
    /** The answer to a permission prompt: true grants, false denies, null leaves it open. */
    public Boolean grant;
    private final Consumer<String> out;
    private ShadowActivity.PermissionsRequest answered;

    public Person(Consumer<String> out) {
        this.out = out;
    }

    /** Opens the activity the app started and plays the person's part there. */
    /** Activities another part of the host opens itself (e.g. the web page that the start's --web plays). */
    public final java.util.Set<String> others = new java.util.HashSet<>();

    public void onActivityStarted(DartSide dart, Intent intent) {
        Class<? extends Activity> type;
        try {
            if (intent.getComponent() == null) return; // a system screen (e.g. the permission prompt): answerPrompt
            if (others.contains(intent.getComponent().getClassName())) return;
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            return;
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(type, intent).setup();
        Activity a = c.get();
        out.accept("opened " + type.getSimpleName());
        surfaces(a.getWindow().getDecorView());
        if (scan != null) {
            ShadowPhoneCamera.show(qrFrame(scan, 640, 480));
        }
        String[] steps = ui.isEmpty() ? new String[0] : ui.poll().split(",");
        for (int i = 0; i < steps.length && !a.isFinishing(); i++) {
            if (i == steps.length - 1 && png != null) {
                png(a, png);
            }
            step(a, steps[i].trim());
            DartSide.waitFor(() -> false, 300);
        }
        if (steps.length == 0 && png != null) {
            png(a, png);
        }
        DartSide.waitFor(a::isFinishing, scan != null ? 10000 : 0);
        if (a.isFinishing()) {
            close(dart, c, intent);
        }
    }

    /** Answers the permission prompt MainActivity shows, if any, as the person chose. */
    public void answerPrompt(DartSide dart) {
        MainActivity main = dart.controller.get();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        if (r == null || r == answered || grant == null) {
            return;
        }
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
        }
        out.accept("person " + (grant ? "grants " : "denies ") + String.join(",", r.requestedPermissions));
        // The system's permission activity answers as Activity.requestPermissions expects it to.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, r.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        ReflectionHelpers.callInstanceMethod(Activity.class, main, "dispatchActivityResult",
                ClassParameter.from(String.class, "@android:requestPermissions:"), ClassParameter.from(int.class, r.requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, answer),
                ClassParameter.from(String.class, "ACTIVITY_RESULT"));
        DartSide.waitFor(() -> false, 200);
    }

    private void close(DartSide dart, ActivityController<? extends Activity> c, Intent intent) {
        Activity a = c.get();
        int code = shadowOf(a).getResultCode();
        Intent data = shadowOf(a).getResultIntent();
        c.pause().stop().destroy();
        out.accept("closed " + a.getClass().getSimpleName() + " (result " + code + ")");
        if (AvcDecoder.DECODED.get() > 0) {
            out.accept("phone decoded " + AvcDecoder.DECODED.get() + " pictures of the board's screen (" + AvcDecoder.lastSize + ")");
        }
        boolean forResult = false;
        ShadowActivity.IntentForResult f;
        while ((f = shadowOf(dart.controller.get()).getNextStartedActivityForResult()) != null) {
            forResult |= f.intent.filterEquals(intent);
        }
        if (forResult) {
            shadowOf(dart.controller.get()).receiveResult(intent, code, data);
        }
    }

    private void step(Activity a, String step) {
        String[] p = step.split(":");
        switch (p[0]) {
            case "wait": DartSide.waitFor(() -> false, Long.parseLong(p[1])); return;
            case "back": a.onBackPressed(); return;
            case "tap": touch(view(a, p[1]), f(p[2]), f(p[3]), f(p[2]), f(p[3]), false); return;
            case "drag": touch(view(a, p[1]), f(p[2]), f(p[3]), f(p[4]), f(p[5]), false); return;
            case "pinch": touch(view(a, p[1]), f(p[2]), f(p[3]), f(p[4]), f(p[5]), true); return;
            default: view(a, p[0]).performClick();
        }
    }

    private static float f(String s) {
        return Float.parseFloat(s);
    }

    private static View view(Activity a, String name) {
        int id = a.getResources().getIdentifier(name, "id", a.getPackageName());
        View v = id == 0 ? null : a.findViewById(id);
        if (v == null) throw new IllegalArgumentException("no view " + name + " in " + a.getClass().getSimpleName());
        return v;
    }

    /** One finger from (x1,y1) to (x2,y2), or two fingers at them moving apart; fractions of the view's size. */
    private static void touch(View v, float x1, float y1, float x2, float y2, boolean two) {
        float w = v.getWidth(), h = v.getHeight();
        long t = SystemClock.uptimeMillis();
        if (!two) {
            send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
            if (x1 != x2 || y1 != y2) {
                send(v, MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x1 + x2) / 2 * w, (y1 + y2) / 2 * h, 0));
                send(v, MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2 * w, y2 * h, 0));
            }
            send(v, MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2 * w, y2 * h, 0));
            return;
        }
        send(v, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1 * w, y1 * h, 0));
        send(v, two(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1, y1, x2, y2, w, h));
        float d = 0.1f;
        send(v, two(t, t + 30, MotionEvent.ACTION_MOVE, x1 - d, y1 - d, x2 + d, y2 + d, w, h));
        send(v, two(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x1 - d, y1 - d, x2 + d, y2 + d, w, h));
        send(v, MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, (x1 - d) * w, (y1 - d) * h, 0));
    }

    private static MotionEvent two(long down, long t, int action, float x1, float y1, float x2, float y2, float w, float h) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i].x = (i == 0 ? x1 : x2) * w;
            coords[i].y = (i == 0 ? y1 : y2) * h;
        }
        return MotionEvent.obtain(down, t, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static void send(View v, MotionEvent e) {
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** The window shows its SurfaceViews: each one's surface is created, as on a phone once the window is drawn. */
    private static void surfaces(View v) {
        if (v instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, 0, v.getWidth(), v.getHeight());
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                surfaces(((ViewGroup) v).getChildAt(i));
            }
        }
    }

    /** A camera preview frame (NV21) of a white scene holding the QR code of the text in its middle. */
    public static byte[] qrFrame(String text, int width, int height) {
        BitMatrix m;
        try {
            m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, height / 2, height / 2);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] nv21 = new byte[width * height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 200);
        java.util.Arrays.fill(nv21, width * height, nv21.length, (byte) 128);
        int left = (width - m.getWidth()) / 2, top = (height - m.getHeight()) / 2;
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) nv21[(top + y) * width + left + x] = 16;
            }
        }
        return nv21;
    }

    /** Saves what the activity shows (drawn into a bitmap) as a PNG. */
    public void png(Activity a, String file) {
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream f = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, f);
            out.accept("saved " + file + " (" + b.getWidth() + "x" + b.getHeight() + ")");
        } catch (IOException e) {
            out.accept("png failed: " + e);
        }
    }
}
