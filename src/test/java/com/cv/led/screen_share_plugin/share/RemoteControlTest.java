/*
 * Connects a Board through share/connect and checks what the board logs while the phone holds
 * remote control: control requests, touches, keys and exits. The Person's ui queue scripts the
 * control screen with steps such as waits, taps, drags, pinches and button presses, which run
 * while share/requestRemoteControl is open. boardLog and touches cut the board's log down to the
 * text from a marker on, so assertions compare exact event lines. Two tests check cleanup instead:
 * a float window dismissed at once, and decoder threads after the board is dropped.
 */
package com.cv.led.screen_share_plugin.share;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Person;
import com.evrebex.led.maxconfig.host.Start;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.mirror.FloatWindow;
import com.evrebex.maxhub.screensharesdk.remotecontrol.RemoteControlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import standin.android.AvcDecoder;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J10: remote control of the board from ShareRemoteControlActivity. */
@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    private Board board;
    private DartSide dart;

    @Before
    public void setUp() {
        // Installs the decoder whose DECODED counter later shows the board's screen was decoded.
        AvcDecoder.install();
        dart = new DartSide(line -> { });
        dart.person = new Person(line -> { });
    }

    @After
    public void tearDown() {
        // Disconnect runs even when a test never connected; the board is stopped only if connect
        // started one.
        dart.call("share/disconnect", null, 5000);
        if (board != null) board.stop();
    }

    private void connect(String... boardOptions) throws Exception {
        // The varargs become board options, for example "--controlled-by", "Teacher-PC" to start
        // the board already controlled.
        board = Board.start(Board.Options.parse(boardOptions));
        Start.phoneWifi("BoardAP");
        Map<String, Object> args = new HashMap<>();
        args.put("qrcodeInfo", board.qrContent());
        args.put("isApPriority", false);
        String reply = dart.call("share/connect", args, 15000);
        // The reply doubles as the failure message, so a failed connect shows its reason.
        assertTrue(reply, reply.contains("CONNECT_SUCCESS"));
    }

    private List<String> boardLog(String what) {
        // Each matching line is cut to start at the first occurrence of the marker; for " key " a
        // line ending in " key BACK" becomes " key BACK", which callers trim.
        return board.log().stream().filter(l -> l.contains(what)).map(l -> l.substring(l.indexOf(what))).collect(Collectors.toList());
    }

    private List<String> touches() {
        // Keeps only touch lines that name a pointer, dropping other lines that contain "touch ".
        return boardLog("touch ").stream().filter(l -> l.contains(" pointer ")).collect(Collectors.toList());
    }

    @Test
    public void remoteControlShowsTheBoardAndSendsTouchesAndKeys() throws Exception {
        connect();
        int decoded = AvcDecoder.DECODED.get();
        // The drag from (0.1, 0.2) to (0.5, 0.6) reaches the board as a down, a move at the
        // midpoint (0.3, 0.4), a move at the end, and an up.
        dart.person.ui.add("wait:1500,startControl,wait:1500,drag:surfaceView:0.1:0.2:0.5:0.6,backIv,home,mark,wait:1500,quit");
        assertEquals("InvokeResult { status: INVOKE_SUCCESS raw_message: \"requestRemoteControl\" }",
                dart.call("share/requestRemoteControl", null, 5000));
        // The log is read only after the board reports its screen stream stopped, so the control
        // session has fully ended.
        assertTrue(board.waitForLog("screen stream stopped", 10000));
        assertEquals(1, boardLog("requests control: granted").size());
        assertEquals(List.of("touch down x=0.100 y=0.200 pointer 0", "touch move x=0.300 y=0.400 pointer 0",
                "touch move x=0.500 y=0.600 pointer 0", "touch up x=0.500 y=0.600 pointer 0"), touches());
        // Lines mentioning frames also contain " key " and are dropped; the three remaining keys
        // come from the back button, home and mark, in that order.
        assertEquals(List.of("key BACK", "key HOME", "key MARK (annotation)"), boardLog(" key ").stream().filter(l -> !l.contains("frame")).map(String::trim).collect(Collectors.toList()));
        // The screen exits control twice, and the board notes that the second exit found no
        // control held.
        assertEquals(List.of("exits control", "exits control (it held none)"), boardLog("exits control"));
        // A higher decode count than before the session shows the board's screen was decoded while
        // in control.
        assertTrue(AvcDecoder.DECODED.get() > decoded);
    }

    @Test
    public void notConnectedIsNoSupport() {
        assertEquals("InvokeResult { status: INVOKE_NO_SUPPORT raw_message: \"requestRemoteControl\" }",
                dart.call("share/requestRemoteControl", null, 5000));
    }

    @Test
    public void aBoardTakingFilesButNoTouchesHasNoRemoteControl() throws Exception {
        connect("--services", "device_info,video_mirror.c,file_transfer.sender,file_transfer.receiver");
        // The board offers file transfer and mirroring but no touch service, so remote control is
        // reported unsupported.
        assertFalse(ScreenShare.getInstance().isSupportRemoteControl());
    }

    @Test
    public void occupiedBoardIsTakenByForceAndTouchesCountOnlyInControl() throws Exception {
        connect("--controlled-by", "Teacher-PC");
        dart.person.ui.add("wait:500,tap:surfaceView:0.5:0.5,startControl,wait:1500,pinch:surfaceView:0.2:0.2:0.6:0.6,quit");
        dart.call("share/requestRemoteControl", null, 5000);
        assertTrue(board.waitForLog("exits control", 10000));
        // The occupied board names its holder in its answer to the request, and the phone then
        // takes control by force.
        assertEquals(List.of("requests control: occupied by Teacher-PC"), boardLog("requests control"));
        assertEquals(List.of("forces control, taken from Teacher-PC"), boardLog("forces control"));
        // the tap before control never left the phone; the two fingers move each at its own place
        assertEquals(List.of("touch down x=0.200 y=0.200 pointer 0", "touch move x=0.100 y=0.100 pointer 0",
                "touch move x=0.700 y=0.700 pointer 1", "touch up x=0.100 y=0.100 pointer 0"), touches());
    }

    /** The stats overlay dismissed before its posted addView ran leaves no window behind. */
    @Test
    public void anOverlayDismissedAtOnceLeavesNoWindow() {
        // Overlays are allowed so show posts its addView; dismiss runs before that post, and
        // idling the main looper runs it, after which the window list must match the snapshot.
        ShadowSettings.setCanDrawOverlays(true);
        Context context = ScreenShare.getInstance().getContext();
        ShadowWindowManagerImpl windowManager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
        List<?> views = windowManager.getViews();
        FloatWindow window = new FloatWindow();
        window.show(context);
        window.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(views, windowManager.getViews());
    }

    private static long decoderThreads() {
        // Counts live threads named "VideoHwDecoder".
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("VideoHwDecoder")).count();
    }

    /** The board's screen shown twice, then the board gone: destroy leaves no decoder running. */
    @Test
    public void aViewStartedTwiceAndCutOffLeavesNoDecoder() throws Exception {
        connect();
        // The count is taken before showing, so threads from elsewhere do not fail the check.
        long before = decoderThreads();
        RemoteControlManager rc = ScreenShare.getInstance().getRemoteControlManager();
        Surface surface = new Surface(new SurfaceTexture(0));
        // Starting the show twice on the same surface makes sure a second start leaves nothing
        // running after destroy.
        rc.requestStartShow(surface, 1280, 720);
        rc.requestStartShow(surface, 1280, 720);
        board.drop();
        assertTrue(DartSide.waitFor(() -> !ScreenShare.getInstance().isConnected(), 10000));
        rc.destroy();
        // Decoder threads may end after destroy returns, so the count is polled back down to the
        // baseline.
        assertTrue(DartSide.waitFor(() -> decoderThreads() <= before, 3000));
    }
}
