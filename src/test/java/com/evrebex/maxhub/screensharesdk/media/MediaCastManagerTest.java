package com.evrebex.maxhub.screensharesdk.media;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.SdkJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertTrue;

/** J17: a media file is served with Range answers, fetched and played by the board, controlled and left. */
@RunWith(RobolectricTestRunner.class)
public class MediaCastManagerTest {
    private Board board;
    private DartSide dart;

    @Before
    public void connect() throws Exception {
        board = Board.start(new Board.Options());
        dart = SdkJobs.connect(board);
    }

    @After
    public void disconnect() {
        dart.call("share/disconnect", null, 5000);
        board.stop();
        ShadowCrcp.reset();
    }

    @Test
    public void mediaIsFetchedWithRangesPlayedControlledAndLeft() throws Exception {
        byte[] data = new byte[50000];
        new Random(3).nextBytes(data);
        File clip = new File(File.createTempFile("media", "").getParentFile(), "clip-" + System.nanoTime() + ".mp4");
        Files.write(clip.toPath(), data);
        SdkJobs sdk = new SdkJobs(l -> { });
        sdk.media(clip);
        assertTrue(board.waitForLog("fetched 50000 bytes with Range", 1000));
        assertTrue(board.waitForLog("(bytes 0-49999/50000), tail of 1024 bytes matches", 1000));
        assertTrue(sdk.lines.contains("media: onMediaPlay, status PLAYING"));
        assertTrue(sdk.lines.contains("media: onMediaPause, status PAUSE"));
        assertTrue(sdk.lines.stream().anyMatch(l -> l.startsWith("media: onMediaPlayTime ")));
        assertTrue(sdk.lines.contains("media: exitMediaShow, status IDLE"));
        assertTrue(board.waitForLog("media volume up to 60", 1000));
        assertTrue(board.waitForLog("media seek to 0.5", 1000));
        assertTrue(board.waitForLog("media exit", 5000));
    }
}
