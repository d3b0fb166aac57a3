/*
 * Drives MulScreenConnectManager against Board instances started by the test. Boards are created
 * from command-line options such as --approval deny, their QR content becomes ConnectionInfo, and
 * connect hands the list to the manager while each callback is recorded as a short string in
 * heard. checkAudit and startMirror then ask for session approval, and disconnect waits until no
 * board is connected. setUp enables multi-mirror and sets the auth key. tearDown destroys
 * ScreenShare, resets ShadowCrcp and stops every board, since ScreenShare is a single shared
 * instance.
 */
package com.evrebex.maxhub.screensharesdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.DeviceJobs;
import com.evrebex.maxhub.mobile.protocol.base.SessionAudit;
import com.evrebex.maxhub.mobile.protocol.newprotocol.CrcpManager;
import com.evrebex.maxhub.screensharesdk.config.FunConfigManager;
import com.evrebex.maxhub.screensharesdk.connection.ConnectionInfo;
import com.evrebex.maxhub.screensharesdk.status.MulStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J22: several boards connected in turn, asked to share, disconnected; session audit with a board's approval. */
@RunWith(RobolectricTestRunner.class)
public class MulScreenConnectManagerTest {
    /**
     * Callbacks in arrival order, such as "0 true" for index 0 connected or "fail
     * ALL_CONNECT_FAIL". The list is copy-on-write because callbacks may arrive from other
     * threads.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    /**
     * Every board started, so tearDown can stop them all even after a failed assertion.
     */
    private final List<Board> boards = new ArrayList<>();

    @Before
    public void setUp() {
        ScreenShare.getInstance().setContext(RuntimeEnvironment.getApplication());
        ScreenShare.getInstance().getConfig().enableMultiMirror(true);
        CrcpManager.getInstance().setAuthKey("MAXHUB"); // the key a QR connect sets
    }

    @After
    public void tearDown() {
        ScreenShare.getInstance().destroy();
        ScreenShare.getInstance().getConfig().enableMultiMirror(false);
        ShadowCrcp.reset();
        boards.forEach(Board::stop);
        DartSide.runFor(() -> false, 500); // the app's teardown callbacks end here, not in the next test
    }

    /**
     * Each option string is split on spaces into board arguments, and an empty string gives none;
     * e.g. "--approval deny" becomes two arguments. The returned infos follow the order of the
     * options.
     */
    private List<ConnectionInfo> boards(String... options) throws Exception {
        List<ConnectionInfo> infos = new ArrayList<>();
        for (String o : options) {
            boards.add(Board.start(Board.Options.parse(o.isEmpty() ? new String[0] : o.split(" "))));
            infos.add(ScreenShare.getInstance().getScanConnectionInfo(boards.get(boards.size() - 1).qrContent()));
        }
        return infos;
    }

    private void connect(List<ConnectionInfo> infos) {
        // Cleared first, so heard holds only this run's callbacks.
        heard.clear();
        ScreenShare.getInstance().getMulConnectManager().connect(infos, new MulScreenConnectManager.MulConnectListener() {
            @Override public void onAllDisConnect() { heard.add("all disconnected"); }
            @Override public void onDevConnectStatus(int index, boolean ok, String message, ConnectionInfo info) { heard.add(index + " " + ok); }
            @Override public void onFail(MulStatus status, String message) { heard.add("fail " + status); }
            @Override public void onOneOfThenSuccess() { heard.add("success"); }
        });
        // Runs until a success or any fail entry arrives, or until 20 s pass. The result is not
        // checked, so a timeout shows up in the caller's assertions on heard.
        DartSide.runFor(() -> heard.contains("success") || heard.stream().anyMatch(h -> h.startsWith("fail")), 20_000);
    }

    private String checkAudit() {
        // The one-element array lets the anonymous listener store the answer; null is returned if
        // neither callback comes within 5 s.
        String[] answer = {null};
        ScreenShare.getInstance().getMulConnectManager().checkAudit(new MulScreenConnectManager.MulAuditListener() {
            @Override public void onAllowed() { answer[0] = "allowed"; }
            @Override public void onDenied() { answer[0] = "denied"; }
        });
        DartSide.runFor(() -> answer[0] != null, 5000);
        return answer[0];
    }

    private void disconnect() {
        MulScreenConnectManager mul = ScreenShare.getInstance().getMulConnectManager();
        mul.disConnect();
        // onAllDisConnect comes only when the first session's callback runs after the last session closed
        // (CrcpManager drops its listeners after each disconnect), and it may come twice
        assertTrue(DartSide.runFor(() -> mul.getConnectedCount() == 0, 15000));
        // The extra half second lets late or repeated disconnect callbacks land before the
        // caller's next step.
        DartSide.runFor(() -> false, 500);
    }

    @Test
    public void connectsEachAsksThemAndConnectsAgainAfterADisconnect() throws Exception {
        // Three boards, the last one refusing approval; the second is stopped so that its connect
        // attempt fails.
        List<ConnectionInfo> infos = boards("", "", "--approval deny");
        boards.get(1).stop();
        // A first run with only board 0, connected and then disconnected, so the second run shows
        // that the manager connects again after a disconnect.
        connect(infos.subList(0, 1));
        disconnect();
        FunConfigManager.getInstance().disConnect(); // as the end of the SDK's own session runs it
        connect(infos);
        // Board 1 fails and the others connect, and success is heard once, after every index has
        // been reported.
        assertEquals(Arrays.asList("0 true", "1 false", "2 true", "success"), heard);
        // With board 0 approving and board 2 denying, the answer is allowed.
        assertEquals("allowed", checkAudit());
        assertEquals("allowed", checkAudit()); // asked again on the same manager
        disconnect();
    }

    @Test
    public void allDenyingThenAllFailing() throws Exception {
        List<ConnectionInfo> infos = boards("--approval deny", "--approval deny");
        connect(infos);
        // Both boards deny, so the audit is denied, and asking again gives the same answer.
        assertEquals("denied", checkAudit());
        assertEquals("denied", checkAudit());
        disconnect();
        boards.forEach(Board::stop);
        // With both boards stopped, each index fails and the run ends with ALL_CONNECT_FAIL
        // instead of success.
        connect(infos);
        assertEquals(Arrays.asList("0 false", "1 false", "fail " + MulStatus.ALL_CONNECT_FAIL), heard);
    }

    @Test
    public void destroyEndsTheRunBeforeTheNextBoard() throws Exception {
        List<ConnectionInfo> infos = boards("");
        // Port 0 lets the system pick a free port; the socket accepts and never replies, so the
        // first connection hangs.
        try (ServerSocket mute = new ServerSocket(0)) { // takes the connection and never answers
            ConnectionInfo first = new ConnectionInfo();
            first.setIp("127.0.0.1");
            first.setPort(mute.getLocalPort());
            infos.add(0, first);
            // destroy runs 1 s into the run while the first connection still waits, so the real
            // board is never tried. heard then gets an UNKNOWN fail followed by ALL_CONNECT_FAIL,
            // with no per-index entries.
            new Handler(Looper.getMainLooper()).postDelayed(ScreenShare.getInstance().getMulConnectManager()::destroy, 1000);
            connect(infos);
            DartSide.runFor(() -> heard.size() == 2, 3000);
            assertEquals(Arrays.asList("fail " + MulStatus.UNKNOWN, "fail " + MulStatus.ALL_CONNECT_FAIL), heard);
        }
    }

    /**
     * Connects one board with the given approval, checks that session audit is supported and
     * answered as expected, adds a mirror listener that records denials, then starts a screen
     * mirror with a blank result intent.
     */
    private void startMirror(String approval) throws Exception {
        boards("--approval " + approval);
        assertEquals("", DeviceJobs.connect(boards.get(0)));
        assertTrue(ScreenShare.getInstance().getSessionAuditManager().supportSessionAudit());
        assertEquals(approval.equals("allow") ? "allowed" : "denied", checkAudit());
        ScreenMirrorManager mirror = ScreenShare.getInstance().getScreenMirrorManager();
        mirror.addListener(new MirrorManager.Listener() {
            @Override public void onExit() { }
            @Override public void onSuccess() { }
            @Override public void onRequestDenied() { heard.add("denied"); }
            @Override public void onMirrorExitByServer() { }
            @Override public void onSessionAuditError() { }
        });
        DartSide.runFor(() -> false, 600); // a start within 500 ms of the manager's last one is dropped
        mirror.startScreenMirror(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent());
    }

    @Test
    public void approvedMirroringGoesOnAndLockUnlockReachTheBoard() throws Exception {
        startMirror("allow"); // after the multi-screen check, the audit manager's own listener still hears
        // mirroring under way: its start locks the board again when the audit switch is on
        assertTrue(DartSide.runFor(() -> ScreenShare.getInstance().getStatus() == ScreenShareStatus.SCREEN_MIRRORING, 5000));
        SessionAuditManager audit = ScreenShare.getInstance().getSessionAuditManager();
        audit.setListener(new SessionAudit.Listener() {
            @Override public void onRequestAllowed() { }
            @Override public void onRequestDenied() { }
            @Override public void onLocked(boolean isOk) { heard.add("locked " + isOk); }
            @Override public void onUnlocked(boolean isOk) { heard.add("unlocked " + isOk); }
        });
        // Turning the switch on and then off must be heard as a successful lock followed by a
        // successful unlock, with the unlock also logged by the board.
        audit.setSessionAuditStatus(true);
        audit.setSessionAuditStatus(false);
        assertTrue(DartSide.runFor(() -> heard.size() == 2, 5000));
        assertEquals(Arrays.asList("locked true", "unlocked true"), heard);
        assertTrue(boards.get(0).waitForLog("audit unlock: screen unlocked", 1000));
    }

    @Test
    public void refusedMirroringHearsOnRequestDenied() throws Exception {
        startMirror("deny");
        assertTrue(DartSide.runFor(() -> heard.contains("denied"), 5000));
        // After the refusal the status falls back to CONNECTED rather than staying in
        // SCREEN_MIRRORING.
        assertEquals(ScreenShareStatus.CONNECTED, ScreenShare.getInstance().getStatus());
    }
}
