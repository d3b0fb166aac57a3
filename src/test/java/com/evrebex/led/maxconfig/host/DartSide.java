package com.evrebex.led.maxconfig.host;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.cv.led.screen_share_plugin.Ota;
import com.cv.led.screen_share_plugin.Protos;
import com.evrebex.led.maxconfig.MainActivity;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import io.flutter.embedding.engine.dart.DartExecutor;
import standin.android.ScreenCapture;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, shared by the start and the tests: opens MainActivity under Robolectric (the manifest's
 * AppApplication comes first), then plays the Dart side on the plugin's channels. Replies and events are decoded
 * by the generated protobuf classes into one line of text each; started activities and services are reported too.
 */
public class DartSide {
    public static final String PREFIX = "io.flutter.plugin/";
    static final String[] EVENTS = {"screen_share/connect_event", "screen_share/mirror_event",
            "screen_share/control_event", "screen_share/qrcode/events", "ota/download_event"};

    public final ActivityController<MainActivity> controller;
    public final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /** The person's answer to a screen-capture prompt: true confirms, false refuses, null leaves it open. */
    public volatile Boolean captureAnswer = true;
    private final Consumer<String> out;
    /** The services the system runs for the app, by class. */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    public DartSide(Consumer<String> out) {
        this.out = out;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        for (String name : EVENTS) {
            executor().listen(PREFIX + name, null, new EventChannel.EventSink() {
                @Override public void success(Object event) { event(name + ": " + decode(name, "", event)); }
                @Override public void error(String code, String message, Object details) {
                    event(name + ": error " + code + " " + message);
                }
            });
        }
        reportStarted();
    }

    private void event(String line) {
        events.add(line);
        out.accept("event " + line);
    }

    public DartExecutor executor() {
        return controller.get().getFlutterEngine().getDartExecutor();
    }

    /** Sends {@code channel/method} with its arguments and runs the app's loopers until the reply has come. */
    public String call(String channelMethod, Map<String, Object> args, long timeoutMs) {
        int slash = channelMethod.lastIndexOf('/');
        String channel = channelMethod.substring(0, slash), method = channelMethod.substring(slash + 1);
        String full = PREFIX + (channel.equals("ota") ? "" : "screen_share/") + channel;
        final String[] reply = {null};
        executor().invokeMethod(full, method, args, new MethodChannel.Result() {
            @Override public void success(Object result) { reply[0] = decode(channel, method, result); }
            @Override public void error(String code, String message, Object details) { reply[0] = "error " + code + ": " + message; }
            @Override public void notImplemented() { reply[0] = "not implemented"; }
        });
        waitFor(() -> reply[0] != null, timeoutMs);
        String line = reply[0] == null ? "no reply" : reply[0];
        out.accept(channelMethod + " -> " + line);
        reportStarted();
        return line;
    }

    /**
     * Lets the app run as on a phone until the condition holds or the time is up: the main looper, the services it
     * starts, the person's answer to a capture prompt. True when the condition holds.
     */
    public boolean settle(java.util.function.BooleanSupplier condition, long timeoutMs) {
        return waitFor(() -> {
            reportStarted();
            answerCapturePrompt();
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Answers an open screen-capture prompt (request 300) as {@link #captureAnswer} says. */
    private void answerCapturePrompt() {
        Activity activity = controller.get();
        ShadowActivity sa = shadowOf(activity);
        if (captureAnswer == null) return;
        ShadowActivity.IntentForResult open = sa.peekNextStartedActivityForResult();
        Intent capture = ((MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
        if (open == null || !open.intent.filterEquals(capture)) return;
        sa.getNextStartedActivityForResult();
        out.accept("person " + (captureAnswer ? "confirms" : "refuses") + " the screen-capture prompt (request " + open.requestCode + ")");
        sa.receiveResult(open.intent, captureAnswer ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                captureAnswer ? ScreenCapture.confirmed() : null);
    }

    /** Presses the button of the app's notification whose broadcast has this action; false when there is none. */
    public boolean pressNotificationButton(String action) throws PendingIntent.CanceledException {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) {
                if (a.actionIntent != null && action.equals(shadowOf(a.actionIntent).getSavedIntent().getAction())) {
                    out.accept("person presses the notification's \"" + a.title + "\"");
                    a.actionIntent.send();
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs the main looper until the condition holds or the time is up; true when it holds. */
    public static boolean waitFor(java.util.function.BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(10); } catch (InterruptedException e) { return false; }
        }
    }

    /** Prints each activity and service that the app started since the last look. */
    public void reportStarted() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) out.accept("started activity " + describe(intent));
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            out.accept("started service " + describe(intent));
            runService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = intent.getComponent() == null ? null : services.remove(intent.getComponent().getClassName());
            if (sc != null) {
                sc.destroy();
                out.accept("stopped service " + describe(intent));
            }
        }
    }

    /** Creates the app's service on its first start, then hands it each start, as the system does. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        ComponentName c = intent.getComponent();
        if (c == null) return;
        ServiceController<? extends Service> sc = services.get(c.getClassName());
        try {
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(c.getClassName()), intent).create();
                services.put(c.getClassName(), sc);
            }
            sc.withIntent(intent).startCommand(0, services.size());
        } catch (ClassNotFoundException e) {
            out.accept("no service " + c.getClassName());
        }
    }

    private static String describe(Intent intent) {
        ComponentName c = intent.getComponent();
        return (c != null ? c.getClassName() : intent.getAction()) + (intent.getData() != null ? " " + intent.getData() : "");
    }

    static String decode(String channel, String method, Object value) {
        if (!(value instanceof byte[])) return String.valueOf(value);
        try {
            Message m = parser(channel, method).parseFrom((byte[]) value);
            StringBuilder text = new StringBuilder(m.getClass().getSimpleName()).append(" {");
            for (com.google.protobuf.Descriptors.FieldDescriptor field : m.getDescriptorForType().getFields()) {
                Object v = m.getField(field);
                text.append(' ').append(field.getName()).append(": ").append(v instanceof String ? '"' + (String) v + '"' : v);
            }
            return text.append(" }").toString();
        } catch (InvalidProtocolBufferException e) {
            return "undecodable " + ((byte[]) value).length + " bytes";
        }
    }

    private static Parser<? extends Message> parser(String channel, String method) {
        switch (channel.replace("screen_share/", "")) {
            case "share":
                if (method.equals("getStatus")) return Protos.ScreenShareInfo.parser();
                if (method.startsWith("connect") || method.equals("autoConnect")) return Protos.ConnectResult.parser();
                return Protos.InvokeResult.parser();
            case "connect_event": return Protos.ScreenShareInfo.parser();
            case "mirror_event": return Protos.MirrorInfo.parser();
            case "qrcode": return method.equals("scan") ? Protos.ScanResult.parser() : Protos.InvokeResult.parser();
            case "common": return method.startsWith("request") ? Protos.PermissionResult.parser() : Protos.InvokeResult.parser();
            case "ota": return method.equals("checkUpdate") ? Ota.OtaInfo.parser() : Protos.InvokeResult.parser();
            case "ota/download_event": return Ota.OtaDownLoadInfo.parser();
            default: return Protos.InvokeResult.parser();
        }
    }
}
