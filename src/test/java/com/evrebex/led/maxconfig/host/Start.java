package com.evrebex.led.maxconfig.host;

import android.app.Application;

import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeEnv;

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

import standin.board.Board;
import standin.servers.LinkCodeCloud;

/**
 * The start (scripts/start.sh): runs the app under Robolectric and plays the Dart side from the command line.
 * Usage: start.sh [--board[=BOARD OPTIONS]] [--wifi SSID] [--wait MS] [--settle MS] [--linkcode CODE[=AIRCODE]]
 * [--system-app] [--location] [--data DIR] CALL [JSON]...
 * A CALL is channel/method (share/getStatus, common/backDesktop, ota/checkUpdate, ...), optionally followed by a JSON
 * object of arguments; $QR and $PIN in it stand for the started board's QR content and pin. The board's AP is in
 * the phone's range: when the app asks Android for a Wi-Fi network, the phone joins it.
 * After each reply the app runs on until no event came for --settle ms (default 1000; more when its background
 * work, e.g. a first database lookup, takes longer).
 * --linkcode: the link-code cloud stand-in resolves CODE to AIRCODE (default: the board's pin), the app's
 * screenshare.linkcode.baseUrl points at it, and the board takes CODE as an auth key.
 * --system-app: the app is installed as a system app. --location: location is on and the app may use it.
 * --data DIR: the app's databases are loaded from and saved to DIR (a later run is the app restarted on them).
 * The CALLs board/close (the board closes its sessions) and board/drop (the board goes away without a word) act
 * on the board instead of the app.
 */
@RunWith(RobolectricTestRunner.class)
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
        Board.Options options = null;
        String wifi = null;
        File data = null;
        boolean systemApp = false, location = false;
        List<String> linkCodes = new ArrayList<>();
        long wait = 15000, quiet = 1000;
        int i = 0;
        for (; i < args.size() && args.get(i).startsWith("--"); i++) {
            String a = args.get(i);
            if (a.startsWith("--board")) {
                String opts = a.startsWith("--board=") ? a.substring(8) : "";
                options = Board.Options.parse(opts.isEmpty() ? new String[0] : opts.split(" "));
            } else if (a.equals("--wifi")) {
                wifi = args.get(++i);
            } else if (a.equals("--wait")) {
                wait = Long.parseLong(args.get(++i));
            } else if (a.equals("--settle")) {
                quiet = Long.parseLong(args.get(++i));
            } else if (a.equals("--linkcode")) {
                linkCodes.add(args.get(++i));
            } else if (a.equals("--system-app")) {
                systemApp = true;
            } else if (a.equals("--location")) {
                location = true;
            } else if (a.equals("--data")) {
                data = new File(args.get(++i));
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        Thread apInRange = null;
        if (options != null) {
            for (String code : linkCodes) {
                options.authKeys.add(code.split("=", 2)[0]);
            }
            board = Board.start(options);
            System.out.println("board QR: " + board.qrContent());
            System.out.println("board PIN: " + board.pin());
            if (options.ssid != null) {
                String apIp = options.apIp == null ? options.ip : options.apIp;
                apInRange = Phone.apInRange(app, options.ssid, options.password, apIp);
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
        Phone.wifi(app, wifi != null ? wifi : options != null && options.ssid != null ? options.ssid : "HomeWifi", null);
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
        DartSide dart = new DartSide(System.out::println);
        for (; i < args.size(); i++) {
            String call = args.get(i);
            String json = i + 1 < args.size() && args.get(i + 1).trim().startsWith("{") ? args.get(++i) : null;
            if (json != null && board != null) json = json.replace("$QR", board.qrContent()).replace("$PIN", board.pin());
            Map<String, Object> params = json == null ? null : new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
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
                    throw new IllegalArgumentException("unknown board call " + call + " (board/close, board/drop)");
                }
                DartSide.waitFor(() -> dart.events.size() > events, wait);
            } else {
                dart.call(call, params, wait);
            }
            settle(dart, quiet, wait);
        }
        if (data != null) {
            // the app writes its databases on worker threads: wait for a file, then for the writes to end
            DartSide.waitFor(() -> databases.list() != null && databases.list().length > 0, wait);
            settle(dart, quiet, wait);
            copyFiles(databases, data);
        }
        if (apInRange != null) {
            apInRange.interrupt();
        }
        if (cloud != null) {
            cloud.log().forEach(l -> System.out.println("link-code cloud: " + l));
            cloud.stop();
        }
        if (board != null) {
            board.log().forEach(l -> System.out.println("board: " + l));
            board.stop();
        }
    }

    /** Lets the app's threads and looper run until no event came for quiet ms (the app's work after a reply). */
    private static void settle(DartSide dart, long quiet, long max) {
        long end = System.currentTimeMillis() + max;
        int[] seen = {-1};
        long[] quietSince = {0};
        DartSide.waitFor(() -> {
            long now = System.currentTimeMillis();
            if (dart.events.size() != seen[0]) {
                seen[0] = dart.events.size();
                quietSince[0] = now;
            }
            return now - quietSince[0] >= quiet || now > end;
        }, max);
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
