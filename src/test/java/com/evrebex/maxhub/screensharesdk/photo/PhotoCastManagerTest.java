/*
 * Checks photo casting against the ConnectedBoard in three ways: a full run through SdkJobs.photo,
 * a run in which the shared HTTP server cannot open a socket, and a run with session audit on in
 * which a second, failing request must unlock the board. Two tests change shared singletons (the
 * server's socket factory and the audit status), and each puts them back in finally so that later
 * tests see the defaults.
 */
package com.evrebex.maxhub.screensharesdk.photo;

import android.net.Uri;

import com.evrebex.led.maxconfig.host.ConnectedBoard;
import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.SdkJobs;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.SessionAuditManager;
import com.evrebex.maxhub.screensharesdk.common.base.BaseFileInfo;
import com.evrebex.maxhub.screensharesdk.httpserver.HttpServerManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import fi.iki.elonen.NanoHTTPD;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J16: a photo is compressed, served by the app's HTTP server, fetched and shown by the board, zoomed and left. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCastManagerTest {
    @Rule
    public final ConnectedBoard connected = new ConnectedBoard();
    private final SdkJobs sdk = new SdkJobs(l -> { });

    static File photo() throws IOException {
        File f = new File(File.createTempFile("photo", "").getParentFile(), "photo-" + System.nanoTime() + ".png");
        // An 800x600 RGB image, all black; the board's "image 800x600" log line confirms the size
        // survives compression and serving.
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    @Test
    public void photoIsFetchedByTheBoardZoomedAndLeft() throws Exception {
        sdk.photo(photo());
        assertTrue(connected.board.waitForLog("image 800x600", 5000));
        assertTrue(sdk.lines.contains("photo: onPhotoSuccess, status PLAYING"));
        assertTrue(sdk.lines.contains("photo: onScale 0.5 0.5 2.0"));
        assertTrue(sdk.lines.contains("photo: exitPhotoBrowse, status IDLE"));
        // The exit is checked on the board's side as well as in the callback lines.
        assertTrue(connected.board.waitForLog("photo exit", 5000));
    }

    @Test
    public void aServerThatCannotStartFailsThePhotoAndNothingGoesToTheBoard() throws Exception {
        HttpServerManager server = HttpServerManager.getInstance();
        // The server is stopped first, so the next start has to go through the factory that fails.
        server.stopServer();
        // Every attempt to make a server socket throws IOException("no port").
        server.setServerSocketFactory(() -> { throw new IOException("no port"); });
        try {
            File f = photo();
            BaseFileInfo info = new BaseFileInfo(3, Uri.fromFile(f), f.getName());
            // The cache path points at the PNG itself, so the request does not depend on
            // compressing the photo first.
            info.setCacheFilePath(f.getAbsolutePath());
            sdk.photoManager().requestPhotoShow(info);
            assertTrue(sdk.await(15000, "photo: onPhotoFail"));
            // After a 500 ms pause, no board log line may mention " photo ", which shows nothing
            // was sent once the server failed.
            DartSide.waitFor(() -> false, 500);
            assertFalse(connected.board.log().stream().anyMatch(l -> l.contains(" photo ")));
        } finally {
            // The default NanoHTTPD factory is put back for the tests that follow.
            server.setServerSocketFactory(new NanoHTTPD.DefaultServerSocketFactory());
        }
    }

    /** With session audit on, a photo shown locks the board; a later request that fails drops to IDLE and unlocks it. */
    @Test
    public void aFailedRequestAfterAShownPhotoUnlocksTheBoard() throws Exception {
        SessionAuditManager audit = ScreenShare.getInstance().getSessionAuditManager();
        audit.setSessionAuditStatus(true);
        try {
            PhotoCastManager pm = sdk.photoManager();
            File f = photo();
            BaseFileInfo info = new BaseFileInfo(3, Uri.fromFile(f), f.getName());
            info.setCacheFilePath(f.getAbsolutePath());
            pm.requestPhotoShow(info);
            assertTrue(sdk.await(15000, "photo: onPhotoSuccess"));
            // gone.png is never written, so this second request fails after the first photo was
            // shown.
            pm.requestPhotoShow(new BaseFileInfo(3, Uri.fromFile(new File(f.getParent(), "gone.png")), "gone.png"));
            assertTrue(sdk.await(15000, "photo: onPhotoFail"));
            assertTrue(connected.board.waitForLog("audit unlock", 5000));
        } finally {
            // Audit is switched off again even if an assert failed.
            audit.setSessionAuditStatus(false);
        }
    }
}
