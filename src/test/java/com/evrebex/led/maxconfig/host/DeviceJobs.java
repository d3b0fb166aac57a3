package com.evrebex.led.maxconfig.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.screensharesdk.MirrorManager;
import com.evrebex.maxhub.screensharesdk.MulScreenConnectManager;
import com.evrebex.maxhub.screensharesdk.ScreenMirrorManager;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.ScreenShareStatus;
import com.evrebex.maxhub.screensharesdk.ServerConnectCallback;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.bluetooth.BTManager;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.device.DeviceInfoManager;
import com.evrebex.maxhub.screensharesdk.discover.DiscoverManager;
import com.evrebex.maxhub.screensharesdk.status.MirrorStatus;
import com.evrebex.maxhub.screensharesdk.status.MulStatus;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import standin.android.BluetoothStack;
import standin.android.ShadowNsdNetwork;
import standin.board.AirCode;
import standin.board.Board;

/**
 * The start's SDK jobs (options --discover, --bt, --mul, --audit, --device-info): each plays the SDK caller's and
 * the person's part through ScreenShare's managers, the network's and the phone's Bluetooth through the stand-ins
 * in stubs/android, and prints one line per result or callback.
 */
public final class DeviceJobs {

    /** The type the app browses for (AbsNsdHelper.NSD_SERVICE_TYPE). */
    static final String NSD_TYPE = "_maxhubmobile._tcp.";

    private final List<Board> boards;
    /** The events the Dart side has heard. */
    private final List<String> events;
    private final Consumer<String> out;
    private volatile boolean allDisconnected;

    DeviceJobs(List<Board> boards, List<String> events, Consumer<String> out) {
        this.boards = boards;
        this.events = events;
        this.out = out;
    }

    /**
     * Connects the SDK to the board by its QR content (ScreenShare.connect), the phone's Wi-Fi on the board's
     * network: for the tests. Returns "" on success, else the error and its code.
     */
    public static String connect(Board board) {
        Start.phoneWifi(AirCode.parseQr(board.qrContent()).ssid);
        String[] result = {null};
        ScreenShare.getInstance().connect(board.qrContent(), false, new ServerConnectCallback() {
            @Override public void onSyncWifi(String info) { }
            @Override public void onSuccess(String ssid) { result[0] = ""; }
            @Override public void onError(String msg, int code) { result[0] = msg + " " + code; }
        });
        DartSide.runFor(() -> result[0] != null, 15_000);
        return result[0];
    }

    /**
     * J20: the person has typed the start of a pin (default: the first board's first three digits); the boards
     * advertise themselves; the app finds, decodes and auto-fills their pins; then the first board stops offering
     * its pin (nsdIsClose), the boards leave the network, and the scan stops.
     */
    void discover(String prefix) throws UnknownHostException {
        DiscoverManager discover = ScreenShare.getInstance().getDiscoverManager();
        List<List<String>> filled = Collections.synchronizedList(new ArrayList<>());
        discover.setAutoPinCodeListener(codes -> {
            filled.add(codes);
            out.accept("discover: auto-filled " + codes);
        });
        String typed = prefix != null ? prefix : boards.get(0).pin().substring(0, 3);
        out.accept("discover: autoFillPinCode(\"" + typed + "\") -> " + discover.autoFillPinCode(typed));
        discover.startScan();
        out.accept("discover: scanning");
        for (Board b : boards) {
            ShadowNsdNetwork.advertise(b.name(), NSD_TYPE, InetAddress.getByName(b.ip()), b.port(), b.nsdTxt(false));
        }
        String pin = boards.get(0).pin();
        DartSide.runFor(() -> filled.stream().anyMatch(codes -> codes.contains(pin)), 5000);
        Board first = boards.get(0);
        ShadowNsdNetwork.advertise(first.name(), NSD_TYPE, InetAddress.getByName(first.ip()), first.port(), first.nsdTxt(true));
        DartSide.runFor(() -> !filled.get(filled.size() - 1).contains(pin), 5000);
        for (Board b : boards) {
            ShadowNsdNetwork.withdraw(b.name());
        }
        int before = filled.size();
        DartSide.runFor(() -> filled.size() > before, 5000);
        discover.stopScan();
        out.accept("discover: scan stopped");
    }

    /** J23: the connected board's name, OS and the given properties (default: osName, osVersion, arch). */
    void deviceInfo(String keys) {
        DeviceInfoManager info = ScreenShare.getInstance().getDeviceInfoManager();
        try {
            out.accept("device: name " + info.getDeviceName());
            out.accept("device: isWindowOs " + info.isWindowOs() + ", isAndroidOs " + info.isAndroidOs());
            for (String key : (keys != null ? keys : "osName,osVersion,arch").split(",")) {
                out.accept("device: " + key + " = " + info.getProperty(key));
            }
        } catch (RuntimeException e) {
            out.accept("device: " + e.getMessage());
        }
    }

    /**
     * J21: the board with Bluetooth is in the phone's range (refusing to pair when mode is "refuse"); the app
     * finds, bonds and connects it over A2DP and tells it by POST; then it disconnects.
     */
    void bluetooth(String mode) throws InterruptedException {
        Board board = boards.stream().filter(b -> b.bluetoothMac() != null).findFirst().orElse(null);
        if (board == null) {
            out.accept("bt: no board has Bluetooth (--board=\"--bluetooth MAC\")");
            return;
        }
        BluetoothStack.addAudioSink(board.bluetoothMac(), board.name(), !"refuse".equals(mode));
        out.accept("bt: receiver supports Bluetooth: " + ScreenShare.getInstance().isReceiverSupportBluetooth());
        BTManager bt = ScreenShare.getInstance().getBtManager();
        String[] result = {null};
        bt.setListener(new BTManager.BlueToothListener() {
            @Override public void onConnected() { result[0] = "connected"; out.accept("bt: onConnected"); }
            @Override public void onDisconnected() { out.accept("bt: onDisconnected"); }
            @Override public void onFailed(int errorCode) { result[0] = "failed"; out.accept("bt: onFailed " + errorCode); }
        });
        bt.connect(board.bluetoothMac());
        if (!DartSide.runFor(() -> result[0] != null, 70_000)) {
            out.accept("bt: no result");
        }
        if ("connected".equals(result[0])) {
            out.accept("bt: board notified: " + board.waitForLog("/bluetooth/connect", 5000));
            AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
            out.accept("bt: media volume " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            bt.disconnect();
            DartSide.runFor(() -> !bt.isConnectedByCheckDevice(), 5000);
            out.accept("bt: disconnected; connected by device " + bt.isConnectedByCheckDevice());
        }
    }

    /**
     * J22: connects to every board in turn, asks each to share, disconnects them, and connects once more.
     * The boards accept the key the app last set (a QR connect sets it).
     */
    void mul() {
        MulScreenConnectManager mul = ScreenShare.getInstance().getMulConnectManager();
        if (mul == null) {
            out.accept("mul: no MulScreenConnectManager");
            return;
        }
        List<ConnectionInfo> infos = new ArrayList<>();
        for (Board b : boards) {
            infos.add(ScreenShare.getInstance().getScanConnectionInfo(b.qrContent()));
        }
        if (!mulConnect(mul, infos)) {
            return;
        }
        String[] audit = {null};
        mul.checkAudit(new MulScreenConnectManager.MulAuditListener() {
            @Override public void onAllowed() { audit[0] = "allowed"; }
            @Override public void onDenied() { audit[0] = "denied"; }
        });
        DartSide.runFor(() -> audit[0] != null, 5000);
        out.accept("mul: checkAudit -> " + (audit[0] != null ? audit[0] : "no answer"));
        mulDisconnect(mul);
        out.accept("mul: connect again");
        MulScreenConnectManager again = ScreenShare.getInstance().getMulConnectManager();
        if (mulConnect(again, infos)) {
            mulDisconnect(again);
        }
    }

    private boolean mulConnect(MulScreenConnectManager mul, List<ConnectionInfo> infos) {
        String[] end = {null};
        mul.connect(infos, new MulScreenConnectManager.MulConnectListener() {
            @Override public void onAllDisConnect() { allDisconnected = true; out.accept("mul: onAllDisConnect"); }
            @Override public void onDevConnectStatus(int index, boolean status, String message, ConnectionInfo info) {
                out.accept("mul: board " + index + " " + (status ? "connected " : "failed ") + message);
            }
            @Override public void onFail(MulStatus mulStatus, String message) {
                end[0] = "fail";
                out.accept("mul: onFail " + mulStatus + " " + message);
            }
            @Override public void onOneOfThenSuccess() {
                end[0] = "ok";
                out.accept("mul: connected " + mul.getConnectedCount() + " of " + infos.size());
            }
        });
        DartSide.runFor(() -> end[0] != null, 20_000 * infos.size());
        return "ok".equals(end[0]);
    }

    private void mulDisconnect(MulScreenConnectManager mul) {
        allDisconnected = false;
        boolean shareSession = ScreenShare.getInstance().getStatus() != ScreenShareStatus.IDLE;
        int heard = events.size();
        mul.disConnect();
        DartSide.runFor(() -> allDisconnected || mul.getConnectedCount() == 0, 5000);
        if (shareSession) {
            // the share session ends too: the app tears down (dropping this manager) and then tells connect_event
            DartSide.runFor(() -> { synchronized (events) { return events.stream().skip(heard).anyMatch(e -> e.contains("status: DISCONNECTED")); } }, 5000);
            DartSide.runFor(() -> false, 1000);
        }
        out.accept("mul: disConnect -> " + mul.getConnectedCount() + " connected");
    }

    /**
     * J22, session audit on the connected board: mirroring asks to share and goes on or is refused as the board's
     * person answers; then the screen lock and unlock reach the board.
     */
    void audit() {
        SessionAuditManager audit = ScreenShare.getInstance().getSessionAuditManager();
        out.accept("audit: supportSessionAudit " + audit.supportSessionAudit());
        ScreenMirrorManager mirror = ScreenShare.getInstance().getScreenMirrorManager();
        boolean[] denied = {false};
        MirrorManager.Listener listener = new MirrorManager.Listener() {
            @Override public void onExit() { out.accept("audit: mirror onExit"); }
            @Override public void onSuccess() { out.accept("audit: mirror onSuccess"); }
            @Override public void onRequestDenied() { denied[0] = true; out.accept("audit: mirror onRequestDenied"); }
            @Override public void onMirrorExitByServer() { out.accept("audit: mirror onMirrorExitByServer"); }
            @Override public void onSessionAuditError() { out.accept("audit: mirror onSessionAuditError"); }
        };
        mirror.addListener(listener);
        DartSide.runFor(() -> false, 600);
        mirror.startScreenMirror(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent());
        DartSide.runFor(() -> denied[0] || mirror.getMirrorStatus() != MirrorStatus.IDLE, 5000);
        out.accept("audit: mirroring " + (denied[0] ? "refused" : "goes on, status " + ScreenShare.getInstance().getStatus()));
        if (!denied[0]) {
            DartSide.runFor(() -> false, 600);
            mirror.stopMirror();
        }
        mirror.removeListener(listener);
        int[] answers = {0};
        audit.setListener(new SessionAudit.Listener() {
            @Override public void onRequestAllowed() { }
            @Override public void onRequestDenied() { }
            @Override public void onLocked(boolean isOk) { answers[0]++; out.accept("audit: onLocked " + isOk); }
            @Override public void onUnlocked(boolean isOk) { answers[0]++; out.accept("audit: onUnlocked " + isOk); }
        });
        audit.setSessionAuditStatus(true);
        DartSide.runFor(() -> answers[0] == 1, 5000);
        audit.setSessionAuditStatus(false);
        DartSide.runFor(() -> answers[0] == 2, 5000);
    }
}
