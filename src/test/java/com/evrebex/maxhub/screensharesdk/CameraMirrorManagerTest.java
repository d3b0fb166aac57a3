/*
 * Exercises camera mirroring against a Board started by the test. connect sends share/connect with
 * the board's QR content through DartSide, after which camera frames encoded by a shadowed H.264
 * MediaCodec must reach the board while ScreenShare reports CAMERA_MIRRORING. Two narrower tests
 * follow: reconfiguring a running HardEncoder must leave no extra CameraH264Output thread behind,
 * and a screen mirror started after a camera mirror must again receive the board's resolution.
 * tearDown disconnects and stops the board only if connect created them.
 */
package com.evrebex.maxhub.screensharesdk;

import android.app.Activity;
import android.content.Intent;

import com.calbetro.cameralib.codec.hard.HardEncoder;
import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.PhoneCamera;
import com.evrebex.led.maxconfig.host.Start;
import com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection.DataSource;
import com.evrebex.maxhub.screensharesdk.mirror.MirrorHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.android.ShadowEncoderMediaCodec;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J24: the phone's camera is mirrored to the board through ScreenShare.getCameraMirrorManager(). */
@RunWith(RobolectricTestRunner.class)
public class CameraMirrorManagerTest {
    /**
     * Set only by connect, so tearDown checks it for null in tests that never connect.
     */
    private Board board;
    private DartSide dart;

    private void connect() throws Exception {
        board = Board.start(Board.Options.parse());
        Start.phoneWifi("BoardAP");
        dart = new DartSide(line -> { });
        dart.call("share/connect", new java.util.HashMap<>(java.util.Map.of("qrcodeInfo", board.qrContent(), "isApPriority", false)), 15000);
    }

    @After
    public void tearDown() {
        if (dart != null) dart.call("share/disconnect", null, 5000);
        if (board != null) board.stop();
    }

    @Test
    public void cameraFramesAreEncodedAndReachTheBoard() throws Exception {
        ShadowEncoderMediaCodec.installH264Encoder();
        connect();
        // The activity run by DartSide's controller, used to install and open the phone camera.
        Activity activity = dart.controller.get();
        PhoneCamera.install(activity);
        CameraMirrorManager camera = PhoneCamera.open(activity, line -> { });
        camera.startCameraMirror();
        // At least two frames at the board shows that encoding keeps going past a single frame; up
        // to 30 s is allowed.
        assertTrue(DartSide.waitFor(() -> board.mirror().videoFrames() >= 2, 30000));
        assertEquals(ScreenShareStatus.CAMERA_MIRRORING, ScreenShare.getInstance().getStatus());
        camera.switchCamera();
        camera.stopMirror();
        camera.closeCamera();
        // Stopping the mirror and closing the camera returns the status to CONNECTED.
        assertEquals(ScreenShareStatus.CONNECTED, ScreenShare.getInstance().getStatus());
    }

    private static long encoderThreads() {
        // Counts live threads named CameraH264Output; the test compares this against a count taken
        // first, so threads left by other tests do not skew the result.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraH264Output")).count();
    }

    @Test
    public void aNewEncoderConfigurationReleasesTheEncoderItReplaces() {
        ShadowEncoderMediaCodec.installH264Encoder();
        long before = encoderThreads();
        HardEncoder encoder = new HardEncoder((data, size, timeStamp) -> { });
        encoder.initEncoder(640, 360);
        encoder.startEncoder();
        // A second initEncoder while the encoder is running, with width and height swapped.
        encoder.initEncoder(360, 640); // the preview's size, as CameraEncoder.startEncoder gives it
        encoder.releaseEncoder();
        // After release, the count must return to its starting value within 2 s; a thread left
        // over from the first configuration would keep it one higher.
        assertTrue(DartSide.waitFor(() -> encoderThreads() == before, 2000));
    }

    @Test
    public void screenMirroringAfterACameraMirrorTakesTheDataSourceBack() throws Exception {
        ScreenMirrorManager screen = ScreenShare.getInstance().getScreenMirrorManager();
        CameraMirrorManager camera = ScreenShare.getInstance().getCameraMirrorManager();
        // A screen mirror, then a camera mirror, each stopped in turn, so the camera mirror is the
        // last one to have used the data source.
        screen.startScreenMirror(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent());
        screen.stopMirror();
        camera.startCameraMirror();
        camera.stopMirror();
        Thread.sleep(600); // ScreenMirrorManager takes one start in 500 ms
        screen.startScreenMirror(RuntimeEnvironment.getApplication(), Activity.RESULT_OK, new Intent());
        // the native side tells the data controller the board's size
        DataSource.getInstance().createDataController("h264").setMaxOutputSize(1366, 768);
        assertEquals(1366, MirrorHelper.sServerWidth); // ScreenMirrorManager.onResolutionChange took it
        screen.stopMirror();
    }
}
