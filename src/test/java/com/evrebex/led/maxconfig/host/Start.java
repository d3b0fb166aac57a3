package com.evrebex.led.maxconfig.host;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.notification.NotificationHelper;

import standin.android.ScreenCapture;
import standin.android.ShadowEncoderMediaCodec;
import standin.board.Board;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (scripts/start.sh): runs the app under Robolectric and plays the Dart side from the command line.
 * Usage: start.sh [--board[=BOARD OPTIONS]] [--wifi SSID] [--wait MS] [--refuse-capture] [--x264] [--example NAME]
 *        CALL [JSON]...
 * --example NAME runs a few lines of a helper library with no caller in the app (crash, zip, uninstall, utils).
 * A CALL is channel/method (share/getStatus, common/backDesktop, ota/checkUpdate, ...), optionally followed by a JSON
 * object of arguments; $QR and $PIN in it stand for the started board's QR content and pin.
 * The person confirms a screen-capture prompt unless --refuse-capture; --x264 makes mirroring encode with x264.
 * Other CALLs: wait/MS lets the app run MS ms; person/notificationStop and person/notificationStart press the
 * mirroring notification's buttons; board/endMirror makes the board end mirroring; sdk/cameraMirror/MS mirrors the
 * phone's camera through ScreenShare.getCameraMirrorManager() for MS ms.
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
        String wifi = null, boardSsid = null;
        long wait = 15000;
        boolean refuseCapture = false, x264 = false;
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
            } else if (a.equals("--refuse-capture")) {
                refuseCapture = true;
            } else if (a.equals("--x264")) {
                x264 = true;
            } else if (a.equals("--example")) {
                Examples.run(args.get(++i), System.out::println);
            } else {
                throw new IllegalArgumentException("unknown option " + a);
            }
        }
        phoneWifi(wifi != null ? wifi : boardSsid != null ? boardSsid : "HomeWifi");
        DartSide dart = new DartSide(System.out::println);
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
                dart.settle(() -> false, 300);
                continue;
            } else if (call.startsWith("person/notification")) {
                String action = call.endsWith("Stop") ? NotificationHelper.ACTION_STOP_MIRROR : NotificationHelper.ACTION_START_MIRROR;
                if (!dart.pressNotificationButton(action)) System.out.println("no notification button " + action);
                dart.settle(() -> false, 300);
                continue;
            } else if (call.startsWith("sdk/cameraMirror/")) {
                PhoneCamera.mirror(dart.controller.get(), Long.parseLong(call.substring(17)), System.out::println);
                continue;
            }
            String json = i + 1 < args.size() && args.get(i + 1).trim().startsWith("{") ? args.get(++i) : null;
            if (json != null && board != null) json = json.replace("$QR", board.qrContent()).replace("$PIN", board.pin());
            Map<String, Object> params = json == null ? null : new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {}.getType());
            dart.call(call, params, wait);
            dart.settle(() -> false, 300);
        }
        if (board != null) {
            System.out.println("board: " + board.mirror().videoFrames() + " video frames, " + board.mirror().audioFrames() + " audio frames");
            board.log().forEach(l -> System.out.println("board: " + l));
            board.stop();
        }
    }

    /** The phone's Wi-Fi as a person's phone has it: enabled, on the given network, with this machine's address. */
    public static void phoneWifi(String ssid) {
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
