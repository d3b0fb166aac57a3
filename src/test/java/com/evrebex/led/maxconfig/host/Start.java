package com.evrebex.led.maxconfig.host;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cv.led.screen_share_plugin.R;
import com.cv.led.screen_share_plugin.webpage.WebActivity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.android.ShadowBrowserWebView;
import standin.board.Board;
import standin.servers.OtaServer;
import standin.servers.PageServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (scripts/start.sh): runs the app under Robolectric and plays the Dart side from the command line.
 * Usage: start.sh [--board[=BOARD OPTIONS]] [--wifi SSID] [--wait MS] [--idle MS] [--grant|--deny] [--serve DIR]
 *        [--web ACTIONS] [--ota=OTA SERVER OPTIONS] [--ota-url URL] CALL [JSON]...
 * A CALL is channel/method (share/getStatus, common/backDesktop, ota/checkUpdate, ...), optionally followed by a JSON
 * object of arguments; $QR and $PIN in it stand for the started board's QR content and pin, $WEB and $OTA for the
 * page server's and the OTA server's base URLs. service/NAME starts the app's service NAME with the JSON as extras.
 * --grant / --deny: the person's answer to the app's prompts (permissions, the install-sources settings page);
 * neither leaves them open. --serve DIR: serves DIR's files on this machine (standin.servers.PageServer).
 * --web ACTIONS: what the person does on each web page the app opens, comma-separated: link:N (taps link N),
 * image:N (long press on image N), save, cancel (the dialog's buttons), back, shot:FILE.png (saves the screen). --ota=...: starts the OTA server
 * stand-in (standin.servers.OtaServer) and points the app's OTA base URL at it; --ota-url URL points it at URL.
 * --idle MS: how long the app runs on after each reply (300). Files the app writes to its storage, toasts and what
 * the person does are printed as they come.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String ARGS = "start.args";

    public static void main(String[] args) {
        System.setProperty(ARGS, new Gson().toJson(args));
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = new Gson().fromJson(System.getProperty(ARGS, "[]"), new TypeToken<List<String>>() {}.getType());
        Board board = null;
        OtaServer ota = null;
        PageServer web = null;
        String wifi = null, boardSsid = null;
        List<String> webActions = new ArrayList<>();
        long wait = 15000;
        Boolean answer = null;
        int i = 0;
        for (; i < args.size() && args.get(i).startsWith("--"); i++) {
            String a = args.get(i);
            if (a.startsWith("--board")) {
                String opts = a.startsWith("--board=") ? a.substring(8) : "";
                Board.Options options = Board.Options.parse(opts.isEmpty() ? new String[0] : opts.split(" "));
                board = Board.start(options);
                boardSsid = options.ssid;
                System.out.println("board QR: " + board.qrContent());
                System.out.println("board PIN: " + board.pin());
            } else if (a.equals("--wifi")) {
                wifi = args.get(++i);
            } else if (a.equals("--wait")) {
                wait = Long.parseLong(args.get(++i));
            } else if (a.equals("--idle")) {
                idle = Long.parseLong(args.get(++i));
            } else if (a.equals("--grant") || a.equals("--deny")) {
                answer = a.equals("--grant");
            } else if (a.equals("--serve")) {
                web = new PageServer(new java.io.File(args.get(++i)));
                System.out.println("serving " + args.get(i) + " at " + web.baseUrl());
            } else if (a.equals("--web")) {
                webActions = Arrays.asList(args.get(++i).split(","));
            } else if (a.startsWith("--ota=")) {
                OtaServer.Options options = OtaServer.Options.parse(a.substring(6).trim().split(" +"));
                ota = OtaServer.start(options);
                System.setProperty("ota.base.url", ota.baseUrl());
                System.out.println("ota server: " + ota.baseUrl());
            } else if (a.equals("--ota-url")) {
                System.setProperty("ota.base.url", args.get(++i));
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        phoneWifi(wifi != null ? wifi : boardSsid != null ? boardSsid : "HomeWifi");
        DartSide dart = new DartSide(System.out::println);
        Boolean personAnswers = answer;
        dart.person = () -> answerPrompts(dart.controller.get(), personAnswers);
        Watch watch = new Watch();
        for (; i < args.size(); i++) {
            String call = args.get(i);
            String json = i + 1 < args.size() && args.get(i + 1).trim().startsWith("{") ? args.get(++i) : null;
            if (json != null && board != null) json = json.replace("$QR", board.qrContent()).replace("$PIN", board.pin());
            if (json != null && web != null) json = json.replace("$WEB", web.baseUrl());
            if (json != null && ota != null) json = json.replace("$OTA", ota.baseUrl());
            Map<String, Object> params = json == null ? null : dartValues(new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType()));
            if (call.startsWith("service/")) {
                startService(call.substring(8), params, wait);
            } else {
                dart.call(call, params, wait);
            }
            settle(dart, watch, idle);
            for (Intent intent : new ArrayList<>(dart.started)) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(WebActivity.class.getName())) {
                    webPage(dart, watch, intent, webActions, wait);
                }
            }
            dart.started.clear();
        }
        if (board != null) {
            board.log().forEach(l -> System.out.println("board: " + l));
            board.stop();
        }
        if (ota != null) {
            ota.log().forEach(l -> System.out.println("ota server: " + l));
            ota.stop();
        }
        if (web != null) web.stop();
    }

    static long idle = 300;

    /** Lets the app run for ms (the person answering prompts), printing what it writes and shows. */
    static void settle(DartSide dart, Watch watch, long ms) {
        DartSide.waitFor(() -> { dart.person.run(); return false; }, ms);
        dart.reportStarted();
        watch.report();
    }

    /**
     * The person at the prompts the activity started for a result (permission requests, settings pages): allows
     * (true) or refuses (false) each; null leaves them open.
     */
    public static void answerPrompts(Activity activity, Boolean answer) {
        ShadowActivity.IntentForResult request;
        while ((request = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (request.requestCode < 0) continue;
            boolean permissions = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction());
            String[] names = permissions ? request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) : null;
            String what = permissions ? "the permission prompt " + Arrays.toString(names) : request.intent.getAction();
            if (answer == null) {
                System.out.println("person: leaves " + what + " unanswered");
                continue;
            }
            System.out.println("person: " + (answer ? "allows " : "refuses ") + what);
            if (permissions) {
                if (answer) shadowOf(activity.getApplication()).grantPermissions(names);
                int[] results = new int[names.length];
                Arrays.fill(results, answer ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                // as the system's prompt answers: through the activity's result, which ends the request
                Intent data = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, data);
            } else {
                if (answer && Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(request.intent.getAction())) {
                    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
                }
                shadowOf(activity).receiveResult(request.intent, answer ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            }
        }
    }

    /** Opens the WebActivity the app started, as the system would, and plays the person's actions on it. */
    static void webPage(DartSide dart, Watch watch, Intent intent, List<String> actions, long wait) throws java.io.IOException {
        ActivityController<WebActivity> page = Robolectric.buildActivity(WebActivity.class, intent).setup();
        ShadowBrowserWebView view = Shadow.extract(page.get().findViewById(R.id.webView));
        TextView title = page.get().findViewById(R.id.pageTitle);
        Runnable loaded = () -> {
            DartSide.waitFor(() -> !view.isLoading(), wait);
            System.out.println("web page: \"" + title.getText() + "\" " + page.get().mWebView.getUrl());
        };
        loaded.run();
        for (String action : actions) {
            System.out.println("person: " + action);
            String[] a = action.split(":");
            int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
            switch (a[0]) {
                case "link":
                    view.tapLink(Integer.parseInt(a[1]));
                    loaded.run();
                    break;
                case "image":
                    view.longPressImage(Integer.parseInt(a[1]));
                    DartSide.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), wait);
                    TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
                    System.out.println("dialog: " + message.getText());
                    break;
                case "save":
                case "cancel":
                    ShadowDialog.getLatestDialog().findViewById(a[0].equals("save") ? android.R.id.button1 : android.R.id.button2).performClick();
                    if (a[0].equals("save")) {
                        DartSide.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts, wait);
                    }
                    break;
                case "back":
                    page.get().onBackPressed();
                    if (page.get().isFinishing()) {
                        page.pause().stop().destroy();
                        System.out.println("web page closed");
                        return;
                    }
                    loaded.run();
                    break;
                case "shot":
                    View screen = page.get().getWindow().getDecorView();
                    Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
                    screen.draw(new Canvas(shot));
                    try (java.io.FileOutputStream png = new java.io.FileOutputStream(a[1])) {
                        shot.compress(Bitmap.CompressFormat.PNG, 100, png);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("unknown web action " + action);
            }
            settle(dart, watch, idle);
        }
    }

    /** Starts the app's service NAME (its class name or the end of it) with the extras, and waits until it stops itself. */
    static void startService(String name, Map<String, Object> extras, long wait) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String service = null;
        for (ServiceInfo s : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            if (s.name.equals(name) || s.name.endsWith("." + name)) service = s.name;
        }
        if (service == null) throw new IllegalArgumentException("no service " + name);
        Intent intent = new Intent().setClassName(app, service);
        if (extras != null) {
            extras.forEach((k, v) -> {
                if (v instanceof Number) intent.putExtra(k, ((Number) v).longValue());
                else if (v instanceof Boolean) intent.putExtra(k, (Boolean) v);
                else intent.putExtra(k, String.valueOf(v));
            });
        }
        @SuppressWarnings("unchecked")
        ServiceController<Service> controller = Robolectric.buildService((Class<Service>) Class.forName(service), intent);
        controller.create().startCommand(0, 1);
        System.out.println("started service " + service);
        boolean stopped = DartSide.waitFor(() -> shadowOf(controller.get()).isStoppedBySelf(), wait);
        System.out.println("service " + name + (stopped ? " stopped itself" : " still running"));
        controller.destroy();
    }

    /** JSON numbers as the Dart side's codec sends them: whole ones as Integer (Long when large). */
    @SuppressWarnings("unchecked")
    static <T> T dartValues(T value) {
        if (value instanceof Map) {
            ((Map<String, Object>) value).replaceAll((k, v) -> dartValues(v));
        } else if (value instanceof List) {
            ((List<Object>) value).replaceAll(Start::dartValues);
        } else if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
            long l = ((Double) value).longValue();
            return (T) (l == (int) l ? (Object) (int) l : (Object) l);
        }
        return value;
    }

    /** Prints the files the app writes to its storage and the toasts it shows, as they come. */
    static final class Watch {
        private final Map<String, Long> files = new java.util.HashMap<>();
        private int toasts;

        Watch() {
            report(false);
        }

        void report() {
            report(true);
        }

        private void report(boolean print) {
            // the phone's shared storage (Robolectric keeps it in a few folders of its temporary one)
            java.io.File[] roots = {Environment.getExternalStorageDirectory(),
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile()};
            java.nio.file.Path top = roots[0].getParentFile().toPath();
            for (java.io.File root : roots) {
                try (java.util.stream.Stream<java.nio.file.Path> paths = java.nio.file.Files.walk(root.toPath())) {
                    paths.map(java.nio.file.Path::toFile).filter(java.io.File::isFile).forEach(f -> {
                        Long before = files.put(f.getPath(), f.length());
                        if (print && (before == null || before != f.length())) {
                            System.out.println("file " + top.relativize(f.toPath()) + " (" + f.length() + " bytes)");
                        }
                    });
                } catch (java.io.IOException | java.io.UncheckedIOException e) {
                    // a file went away while it was listed: the next look sees the rest
                }
            }
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            if (shown.size() > toasts && print) System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            toasts = shown.size();
        }
    }

    /** The phone's Wi-Fi as a person's phone has it: enabled, on the given network, with this machine's address. */
    static void phoneWifi(String ssid) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo s = shadowOf(info);
        s.setSSID("\"" + ssid + "\"");
        s.setInetAddress(java.net.InetAddress.getLoopbackAddress());
        s.setSupplicantState(android.net.wifi.SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }
}
