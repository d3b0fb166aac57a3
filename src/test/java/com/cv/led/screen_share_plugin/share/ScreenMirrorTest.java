/*
 * Every test begins with the phone connected to a Board whose screen is 640x360, with an H.264
 * MediaCodec encoder installed and a 440 Hz tone playing for capture. mirror() starts mirroring,
 * waits for the MIRROR_SUCCESS event and at least two video frames at the board, then expects the
 * status SCREEN_MIRRORING. Tests then check the recorded video or audio, the stop path, a refused
 * capture prompt, and resizing or releasing the video pieces directly. Teardown sets the encoder
 * type back to MEDIA_CODEC, because the x264 test changes it on the shared ScreenShare instance,
 * then disconnects and stops the board.
 */
package com.cv.led.screen_share_plugin.share;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Start;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.common.codec.Resolution;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorService;
import com.evrebex.maxhub.screensharesdk.mirror.video.MirrorVideoThread;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.EncoderType;
import com.evrebex.maxhub.screensharesdk.mirror.video.encode.MediaCodecVideoEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import standin.android.ScreenCapture;
import standin.android.ShadowEncoderMediaCodec;
import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J8, J9: screen mirroring to the board (MediaCodec and x264), its audio, stop, and a refused capture prompt. */
@RunWith(RobolectricTestRunner.class)
public class ScreenMirrorTest {
    private static final String MIRRORING = "ScreenShareInfo { status: SCREEN_MIRRORING raw_message: \"\" }";
    private static final String CONNECTED = "ScreenShareInfo { status: CONNECTED raw_message: \"\" }";

    private Board board;
    private DartSide dart;

    @Before
    public void connect() throws Exception {
        board = Board.start(Board.Options.parse("--screen", "640x360"));
        dart = new DartSide(line -> { });
        Start.phoneWifi("BoardAP");
        ShadowEncoderMediaCodec.installH264Encoder();
        ScreenCapture.playTone(440);
        Map<String, Object> args = new HashMap<>();
        args.put("qrcodeInfo", board.qrContent());
        args.put("isApPriority", false);
        // Connect must succeed here, or every test would fail later for a reason that is not its
        // own.
        assertTrue(dart.call("share/connect", args, 15000).contains("CONNECT_SUCCESS"));
    }

    @After
    public void disconnect() {
        ScreenShare.getInstance().setMirrorEncodeType(EncoderType.MEDIA_CODEC);
        dart.call("share/disconnect", null, 5000);
        dart.settle(() -> false, 500);
        board.stop();
        ShadowCrcp.reset();
    }

    /** Starts mirroring, the person confirming the prompt, and waits for video at the board. */
    private void mirror() throws Exception {
        dart.call("share/startMirror", null, 5000);
        // The success event may arrive after the call returns, so the event list is polled for up
        // to 15 seconds.
        assertTrue(dart.settle(() -> dart.events.contains("screen_share/mirror_event: MirrorInfo { status: MIRROR_SUCCESS raw_message: \"\" }"), 15000));
        assertTrue("video frames", dart.settle(() -> board.mirror().videoFrames() >= 2, 60000));
        assertEquals(MIRRORING, dart.call("share/getStatus", null, 5000));
    }

    /** The board's file begins with a start code and an SPS, as H.264 does. */
    private void assertH264() throws Exception {
        // The first session's file holds the video the board received.
        File f = board.mirror().file(board.sessions().get(0));
        byte[] head = new byte[5];
        System.arraycopy(Files.readAllBytes(f.toPath()), 0, head, 0, 5);
        // After the start code 00 00 00 01, the header byte 0x67 has type 0x67 & 0x1F = 7, an SPS;
        // a file under five bytes fails in arraycopy.
        assertArrayEquals(new byte[]{0, 0, 0, 1, 0x67}, head);
    }

    @Test
    public void mirrorsTheScreenThroughMediaCodec() throws Exception {
        mirror();
        assertH264();
    }

    @Test
    public void mirrorsTheScreenThroughX264() throws Exception {
        ScreenShare.getInstance().setMirrorEncodeType(EncoderType.X264);
        mirror();
        assertH264();
    }

    @Test
    public void mirrorsTheAudio() throws Exception {
        mirror();
        // Audio is checked only after video flows, waiting for at least three audio frames.
        assertTrue("audio frames", dart.settle(() -> board.mirror().audioFrames() >= 3, 30000));
    }

    @Test
    public void stopEndsMirroringAtTheBoard() throws Exception {
        mirror();
        dart.call("share/stopMirror", null, 5000);
        assertTrue(board.waitForLog("mirror ended by phone", 10000));
        assertTrue(dart.settle(() -> dart.events.contains("screen_share/mirror_event: MirrorInfo { status: MIRROR_EXIT raw_message: \"\" }"), 5000));
        // After the stop the board logs the end, the phone sends MIRROR_EXIT, and the status falls
        // back to CONNECTED.
        assertEquals(CONNECTED, dart.call("share/getStatus", null, 5000));
    }

    @Test
    public void refusedPromptGivesMirrorError() {
        // The capture prompt is refused, so no video must reach the board and the connection must
        // stay up.
        dart.captureAnswer = false;
        dart.call("share/startMirror", null, 5000);
        assertTrue(dart.settle(() -> dart.events.contains("screen_share/mirror_event: MirrorInfo { status: MIRROR_ERROR raw_message: \"Screen capture permission was denied\" }"), 10000));
        assertEquals(CONNECTED, dart.call("share/getStatus", null, 5000));
        assertTrue(board.mirror().videoFrames() == 0);
    }

    /** A size asked for after the last request was taken, and before that task's end was handled, is applied. */
    @Test
    public void aSizeAskedForWhileTheLastTaskEndsIsApplied() throws Exception {
        mirror();
        // The first request repeats the current 640x360 size; the second, 320x176, comes while the
        // first task's end is still pending.
        MirrorService.startMe(ScreenShare.getInstance().getContext(), 640, 360);
        Thread.sleep(1500); // the main looper holds the first task's end
        MirrorService.startMe(ScreenShare.getInstance().getContext(), 320, 176);
        // The recorder width reaching 320 shows the later size was not lost.
        assertTrue(DartSide.waitFor(() -> MirrorHelper.getInstance().getRecorderRes().getWidth() == 320, 5000));
    }

    /** Without a projection no virtual display is made; stopping still releases. */
    @Test
    public void aThreadWithoutProjectionStops() {
        // A null projection is passed; the test passes if stopping returns without throwing.
        new MirrorVideoThread(null, new Resolution(640, 360)).stopThreadAndWaitForRelease();
    }

    /** An encoder whose codec was never made is released quietly. */
    @Test
    public void anEncoderWithoutCodecReleases() {
        new MediaCodecVideoEncoder().release();
    }
}
