package com.evrebex.led.maxconfig.host;

import android.app.Application;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeEnv;

import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.notification.NotificationHelper;

import standin.android.ScreenCapture;
import standin.android.ShadowEncoderMediaCodec;
import standin.android.AvcDecoder;
import standin.android.BluetoothStack;
import standin.board.Board;
import standin.servers.LinkCodeCloud;
import android.app.Activity;
import android.app.Service;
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
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.android.ShadowBrowserWebView;
import standin.servers.OtaServer;
import standin.servers.PageServer;
import static org.robolectric.Shadows.shadowOf;


/**
 * The start (scripts/start.sh): runs the app under Robolectric and plays the Dart side from the command line.
 * Usage: start.sh [--board[=BOARD OPTIONS]]... [--wifi SSID] [--wait MS] [--settle MS] [--linkcode CODE[=AIRCODE]]
 * [--system-app] [--location] [--data DIR] [--refuse-capture] [--x264] [JOB OPTIONS] CALL [JSON]...
 * --example NAME runs a few lines of a helper library with no caller in the app (crash, zip, uninstall, utils).
 * A CALL is channel/method (share/getStatus, common/backDesktop, ota/checkUpdate, ...), optionally followed by a JSON
 * object of arguments; $QR and $PIN in it stand for the first started board's QR content and pin, $QR2 and $PIN2
 * for the second's. The first board's AP is in the phone's range: when the app asks Android for a Wi-Fi network,
 * the phone joins it.
 * After each reply the app runs on until no event came for --settle ms (default 1000; more when its background
 * work, e.g. a first database lookup, takes longer).
 * --linkcode: the link-code cloud stand-in resolves CODE to AIRCODE (default: the board's pin), the app's
 * screenshare.linkcode.baseUrl points at it, and the board takes CODE as an auth key.
 * --system-app: the app is installed as a system app. --location: location is on and the app may use it.
 * --data DIR: the app's databases are loaded from and saved to DIR (a later run is the app restarted on them).
 * The person confirms a screen-capture prompt unless --refuse-capture; --x264 makes mirroring encode with x264.
 * Other CALLs: wait/MS lets the app run MS ms; person/notificationStop and person/notificationStart press the
 * mirroring notification's buttons; board/endMirror makes the board end mirroring; board/close (the board closes
 * its sessions) and board/drop (the board goes away without a word).
 * Job options run SDK jobs ({@link DeviceJobs}) after the CALLs, in their order:
 * --discover[=PREFIX] (J20), --bt[=refuse] (J21; the phone's Bluetooth on, Bluetooth enabled in the SDK's config),
 * --mul (J22; multi-mirror enabled in the config), --audit (J22), --device-info[=KEY,KEY] (J23).
 * Also after the calls, SDK jobs with files the person names (each option may repeat): --photo FILE (cast, zoom,
 * exit), --media FILE (cast, play, pause, volume, seek, exit), --send FILE (send to the board), --receive FILE (the
 * board offers it; the person agrees, or refuses with --refuse-files).
 * Each activity the app opens is opened; --ui gives what the person does in it (one --ui per activity, in order;
 * steps as {@link Person} says, e.g. "startControl,wait:1000,drag:surfaceView:0.2:0.2:0.6:0.5,backIv,quit");
 * --png saves a PNG of it (native graphics) before its last step; --scan TEXT: the camera sees a QR code of TEXT
 * ($QR allowed; a later CALL's JSON may use the scanned text as $SCAN); --camera-permission: the person's answer to
 * the permission prompt.
 * --grant / --deny: the person's answer to the app's prompts (permissions, the install-sources settings page);
 * neither leaves them open. --serve DIR: serves DIR's files on this machine ($WEB in the JSON stands for its address).
 * --web ACTIONS: what the person does on each web page the app opens, comma-separated: link:N (taps link N),
 * image:N (long press on image N), save, cancel (the dialog's buttons), back, shot:FILE.png (saves the screen).
 * --ota=OPTIONS: starts the OTA server stand-in (standin.servers.OtaServer; $OTA stands for its address) and points
 * the app's OTA base URL at it; --ota-url URL points it at URL. service/NAME starts the app's service NAME with the
 * JSON as extras. Files the app writes to its storage, toasts and what the person does are printed as they come.
 * sdk/cameraMirror/MS mirrors the phone's camera through ScreenShare.getCameraMirrorManager() for MS ms.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    static final String ARGS = "start.args";

    public static void main(String[] args) {
        System.setProperty(ARGS, new Gson().toJson(args));
        // real drawing for screenshots and the web page's images (the camera's frames want the legacy mode)
        if (Arrays.asList(args).contains("--png") || Arrays.asList(args).contains("--web")) System.setProperty("robolectric.graphicsMode", "NATIVE");
        Result result = new JUnitCore().run(Start.class);
        result.getFailures().forEach(f -> System.out.println("failed: " + f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        List<String> args = new Gson().fromJson(System.getProperty(ARGS, "[]"), new TypeToken<List<String>>() {}.getType());
        Board board = null;
        List<Board> boards = new ArrayList<>();
        List<Board.Options> boardOptions = new ArrayList<>();
        List<String[]> jobs = new ArrayList<>();
        String wifi = null;
        File data = null;
        boolean systemApp = false, location = false;
        List<String> linkCodes = new ArrayList<>();
        long wait = 15000, quiet = 1000;
        List<String[]> sdkJobs = new ArrayList<>();
        boolean refuseFiles = false;
        boolean refuseCapture = false, x264 = false;
        Person person = new Person(System.out::println);
        OtaServer ota = null;
        PageServer web = null;
        List<String> webActions = new ArrayList<>();
        Boolean answer = null;
        int i = 0;
        for (; i < args.size() && args.get(i).startsWith("--"); i++) {
            String a = args.get(i);
            if (a.startsWith("--board")) {
                String opts = a.startsWith("--board=") ? a.substring(8) : "";
                boardOptions.add(Board.Options.parse(opts.isEmpty() ? new String[0] : opts.split(" ")));
            } else if (a.equals("--wifi")) {
                wifi = args.get(++i);
            } else if (a.equals("--wait")) {
                wait = Long.parseLong(args.get(++i));
            } else if (a.equals("--grant") || a.equals("--deny")) {
                answer = a.equals("--grant");
            } else if (a.equals("--serve")) {
                web = new PageServer(new java.io.File(args.get(++i)));
                System.out.println("serving " + args.get(i) + " at " + web.baseUrl());
            } else if (a.equals("--web")) {
                webActions = Arrays.asList(args.get(++i).split(","));
                person.others.add(WebActivity.class.getName());
            } else if (a.startsWith("--ota=")) {
                OtaServer.Options otaOptions = OtaServer.Options.parse(a.substring(6).trim().split(" +"));
                ota = OtaServer.start(otaOptions);
                System.setProperty("ota.base.url", ota.baseUrl());
                System.out.println("ota server: " + ota.baseUrl());
            } else if (a.equals("--ota-url")) {
                System.setProperty("ota.base.url", args.get(++i));
            } else if (a.equals("--settle") || a.equals("--idle")) {
                quiet = Long.parseLong(args.get(++i));
            } else if (a.equals("--linkcode")) {
                linkCodes.add(args.get(++i));
            } else if (a.equals("--system-app")) {
                systemApp = true;
            } else if (a.equals("--location")) {
                location = true;
            } else if (a.equals("--data")) {
                data = new File(args.get(++i));
            } else if (a.equals("--photo") || a.equals("--media") || a.equals("--send") || a.equals("--receive")) {
                sdkJobs.add(new String[]{a, args.get(++i)});
            } else if (a.equals("--refuse-files")) {
                refuseFiles = true;
            } else if (a.matches("--(discover|bt|device-info)(=.*)?|--(mul|audit)")) {
                int eq = a.indexOf('=');
                jobs.add(new String[]{eq < 0 ? a.substring(2) : a.substring(2, eq), eq < 0 ? null : a.substring(eq + 1)});
            } else if (a.equals("--refuse-capture")) {
                refuseCapture = true;
            } else if (a.equals("--x264")) {
                x264 = true;
            } else if (a.equals("--ui")) {
                person.ui.add(args.get(++i));
            } else if (a.equals("--png")) {
                person.png = args.get(++i);
            } else if (a.equals("--scan")) {
                person.scan = args.get(++i);
            } else if (a.equals("--camera-permission")) {
                person.grant = args.get(++i).equals("grant");
            } else if (a.equals("--example")) {
                Examples.run(args.get(++i), System.out::println);
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Thread apInRange = null;
        for (Board.Options options : boardOptions) {
            if (boards.isEmpty()) {
                for (String code : linkCodes) {
                    options.authKeys.add(code.split("=", 2)[0]);
                }
            }
            Board started;
            try {
                started = Board.start(options);
            } catch (java.io.IOException e) {
                System.out.println("board not started: " + e.getMessage());
                boards.forEach(Board::stop);
                return;
            }
            boards.add(started);
            System.out.println("board QR: " + started.qrContent());
            System.out.println("board PIN: " + started.pin());
            if (board == null) {
                board = started;
                if (options.ssid != null) {
                    String apIp = options.apIp == null ? options.ip : options.apIp;
                    apInRange = Phone.apInRange(app, options.ssid, options.password, apIp);
                }
            }
        }
        LinkCodeCloud cloud = null;
        if (!linkCodes.isEmpty()) {
            cloud = LinkCodeCloud.start(0);
            System.setProperty(LinkCodeEnv.BASE_URL_PROPERTY, cloud.baseUrl());
            for (String code : linkCodes) {
                String[] kv = code.split("=", 2);
                String airCode = kv.length > 1 ? kv[1] : board != null ? board.pin() : "";
                cloud.put(kv[0], airCode);
                System.out.println("link-code cloud " + cloud.baseUrl() + ": " + kv[0] + " -> " + airCode);
            }
        }
        String boardSsid = boardOptions.isEmpty() ? null : boardOptions.get(0).ssid;
        Phone.wifi(app, wifi != null ? wifi : boardSsid != null ? boardSsid : "HomeWifi", null);
        if (systemApp) {
            Phone.systemApp(app);
        }
        if (location) {
            Phone.location(app);
        }
        File databases = app.getDatabasePath("x").getParentFile();
        if (data != null) {
            copyFiles(data, databases);
        }
        if (person.scan != null && board != null) person.scan = person.scan.replace("$QR", board.qrContent());
        AvcDecoder.install();
        DartSide dart = new DartSide(System.out::println);
        String scanned = null;
        dart.person = person;
        Boolean personAnswers = answer;
        dart.answers = () -> answerPrompts(dart.controller.get(), personAnswers);
        watch = new Watch();
        for (String[] job : jobs) {
            if (job[0].equals("bt")) {
                ScreenShare.getInstance().getConfig().setEnableBluetooth(true);
                BluetoothStack.powerOn(android.os.Build.MODEL);
            } else if (job[0].equals("mul")) {
                ScreenShare.getInstance().getConfig().enableMultiMirror(true);
            }
        }
        dart.captureAnswer = !refuseCapture;
        if (x264) ScreenShare.getInstance().setMirrorEncodeType(EncoderType.X264);
        ShadowEncoderMediaCodec.installH264Encoder();
        ScreenCapture.playTone(440);
        for (; i < args.size(); i++) {
            String call = args.get(i);
            if (call.startsWith("wait/")) {
                dart.settle(() -> false, Long.parseLong(call.substring(5)));
                continue;
            } else if (call.equals("board/endMirror")) {
                System.out.println("board ends the mirror: " + (board != null && board.mirror().endMirror()));
                settle(dart, quiet, wait);
                continue;
            } else if (call.startsWith("person/notification")) {
                String action = call.endsWith("Stop") ? NotificationHelper.ACTION_STOP_MIRROR : NotificationHelper.ACTION_START_MIRROR;
                if (!dart.pressNotificationButton(action)) System.out.println("no notification button " + action);
                settle(dart, quiet, wait);
                continue;
            } else if (call.startsWith("sdk/cameraMirror/")) {
                PhoneCamera.mirror(dart.controller.get(), Long.parseLong(call.substring(17)), System.out::println);
                continue;
            }
            String json = i + 1 < args.size() && args.get(i + 1).trim().startsWith("{") ? args.get(++i) : null;
            if (json != null && boards.size() > 1) json = json.replace("$QR2", boards.get(1).qrContent()).replace("$PIN2", boards.get(1).pin());
            if (json != null && board != null) json = json.replace("$QR", board.qrContent()).replace("$PIN", board.pin());
            if (json != null && scanned != null) json = json.replace("$SCAN", scanned);
            if (json != null && web != null) json = json.replace("$WEB", web.baseUrl());
            if (json != null && ota != null) json = json.replace("$OTA", ota.baseUrl());
            Map<String, Object> params = json == null ? null : dartValues(new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType()));
            if (call.startsWith("board/") && board != null) {
                int events = dart.events.size();
                if (call.equals("board/drop")) {
                    board.drop();
                    System.out.println(call + " -> dropped");
                } else if (call.equals("board/close")) {
                    List<String> sessions = board.sessions();
                    sessions.forEach(board::closeSession);
                    System.out.println(call + " -> closed " + sessions);
                } else {
                    throw new IllegalArgumentException("unknown board call " + call + " (board/close, board/drop, board/endMirror)");
                }
                DartSide.waitFor(() -> dart.events.size() > events, wait);
            } else if (call.startsWith("service/")) {
                startService(call.substring(8), params, wait);
            } else {
                String reply = dart.call(call, params, wait);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("type: BARCODE raw_content: \"(.*)\" }").matcher(reply);
                if (m.find()) scanned = m.group(1);
            }
            settle(dart, quiet, wait);
            for (Intent intent : new ArrayList<>(dart.started)) {
                if (!webActions.isEmpty() && intent.getComponent() != null && intent.getComponent().getClassName().equals(WebActivity.class.getName())) {
                    webPage(dart, watch, intent, webActions, wait);
                }
            }
            dart.started.clear();
        }
        if (data != null) {
            // the app writes its databases on worker threads: wait for a file, then for the writes to end
            DartSide.waitFor(() -> databases.list() != null && databases.list().length > 0, wait);
            settle(dart, quiet, wait);
            copyFiles(databases, data);
        }
        DeviceJobs devices = new DeviceJobs(boards, dart.events, System.out::println);
        if (!jobs.isEmpty()) {
            DartSide.runFor(() -> false, 1500); // what the calls started (a disconnect's teardown) ends first
        }
        for (String[] job : jobs) {
            if (!job[0].equals("device-info") && !job[0].equals("audit") && boards.isEmpty()) {
                System.out.println(job[0] + ": needs --board");
            } else if (job[0].equals("discover")) {
                devices.discover(job[1]);
            } else if (job[0].equals("device-info")) {
                devices.deviceInfo(job[1]);
            } else if (job[0].equals("bt")) {
                devices.bluetooth(job[1]);
            } else if (job[0].equals("mul")) {
                devices.mul();
            } else if (job[0].equals("audit")) {
                devices.audit();
            }
        }
        SdkJobs sdk = new SdkJobs(System.out::println);
        List<java.io.File> send = new ArrayList<>(), receive = new ArrayList<>();
        for (String[] job : sdkJobs) {
            java.io.File file = new java.io.File(job[1]).getAbsoluteFile();
            if (job[0].equals("--photo")) sdk.photo(file);
            else if (job[0].equals("--media")) sdk.media(file);
            else if (job[0].equals("--send")) send.add(file);
            else receive.add(file);
        }
        if (!send.isEmpty()) sdk.send(send, board);
        if (!receive.isEmpty() && board != null) sdk.receive(receive, refuseFiles ? "refuse" : "agree", board);
        if (apInRange != null) {
            apInRange.interrupt();
        }
        if (ota != null) {
            ota.log().forEach(l -> System.out.println("ota server: " + l));
            ota.stop();
        }
        if (web != null) web.stop();
        if (cloud != null) {
            cloud.log().forEach(l -> System.out.println("link-code cloud: " + l));
            cloud.stop();
        }
        if (board != null) {
            System.out.println("board: " + board.mirror().videoFrames() + " video frames, " + board.mirror().audioFrames() + " audio frames");
        }
        for (int n = 0; n < boards.size(); n++) {
            String name = boards.size() > 1 ? "board" + (n + 1) + ": " : "board: ";
            boards.get(n).log().forEach(l -> System.out.println(name + l));
            boards.get(n).stop();
        }
    }

    /** The phone's Wi-Fi as a person's phone has it: enabled, on the given network, with this machine's address. */
    public static void phoneWifi(String ssid) {
        Phone.wifi(RuntimeEnvironment.getApplication(), ssid, null);
    }

    /** Lets the app's threads and looper run until no event came for quiet ms (the app's work after a reply). */
    private static void settle(DartSide dart, long quiet, long max) {
        long end = System.currentTimeMillis() + max;
        int[] seen = {-1};
        long[] quietSince = {0};
        dart.settle(() -> {
            dart.answers.run();
            long now = System.currentTimeMillis();
            if (dart.events.size() != seen[0]) {
                seen[0] = dart.events.size();
                quietSince[0] = now;
            }
            return now - quietSince[0] >= quiet || now > end;
        }, max);
        dart.reportStarted();
        if (watch != null) watch.report();
    }

    /** Prints what the app writes and shows (null until the app has started). */
    static Watch watch;

    /**
     * The person at the prompts the activity started for a result (permission requests, settings pages): allows
     * (true) or refuses (false) each; null leaves them open. Other prompts (the screen-capture prompt) are left to their own player.
     */
    public static void answerPrompts(Activity activity, Boolean answer) {
        ShadowActivity.IntentForResult request;
        if (answer == null) return; // nobody answers: the prompts stay open
        while ((request = shadowOf(activity).peekNextStartedActivityForResult()) != null) {
            String action = request.intent.getAction();
            boolean permissions = PackageManager.ACTION_REQUEST_PERMISSIONS.equals(action);
            if (!permissions && (action == null || !action.startsWith("android.settings."))) return; // another prompt: not this person's
            shadowOf(activity).getNextStartedActivityForResult();
            if (request.requestCode < 0) continue;
            String[] names = permissions ? request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES) : null;
            String what = permissions ? "the permission prompt " + Arrays.toString(names) : request.intent.getAction();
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
            settle(dart, 300, wait);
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

    private static void copyFiles(File from, File to) throws java.io.IOException {
        File[] files = from.listFiles();
        to.mkdirs();
        for (File f : files == null ? new File[0] : files) {
            java.nio.file.Files.copy(f.toPath(), new File(to, f.getName()).toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
