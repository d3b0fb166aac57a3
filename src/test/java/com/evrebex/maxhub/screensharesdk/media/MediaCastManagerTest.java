/*
 * Casts media to a board that the ConnectedBoard rule sets up. One test runs SdkJobs.media from
 * start to end and checks both the callback lines and the board's log. The other drives
 * MediaCastManager directly, seeking before any progress has arrived, and then requires further
 * progress. Both tests cast clip().
 */
package com.evrebex.maxhub.screensharesdk.media;

import com.evrebex.led.maxconfig.host.ConnectedBoard;
import com.evrebex.led.maxconfig.host.SdkJobs;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import static org.junit.Assert.assertTrue;

/** J17: a media file is served with Range answers, fetched and played by the board, controlled and left. */
@RunWith(RobolectricTestRunner.class)
public class MediaCastManagerTest {
    @Rule
    public final ConnectedBoard connected = new ConnectedBoard();

    @Test
    public void mediaIsFetchedWithRangesPlayedControlledAndLeft() throws Exception {
        SdkJobs sdk = new SdkJobs(l -> { });
        sdk.media(clip());
        // The whole 50000 bytes must come through Range requests, and the next line requires the
        // answer's Content-Range to cover 0-49999 of 50000.
        assertTrue(connected.board.waitForLog("fetched 50000 bytes with Range", 1000));
        assertTrue(connected.board.waitForLog("(bytes 0-49999/50000), tail of 1024 bytes matches", 1000));
        assertTrue(sdk.lines.contains("media: onMediaPlay, status PLAYING"));
        assertTrue(sdk.lines.contains("media: onMediaPause, status PAUSE"));
        assertTrue(sdk.lines.stream().anyMatch(l -> l.startsWith("media: onMediaPlayTime ")));
        assertTrue(sdk.lines.contains("media: exitMediaShow, status IDLE"));
        // Volume and seek have to show up on the board as the values 60 and 0.5.
        assertTrue(connected.board.waitForLog("media volume up to 60", 1000));
        assertTrue(connected.board.waitForLog("media seek to 0.5", 1000));
        // The exit gets a longer wait (5000 ms) than the other board checks (1000 ms).
        assertTrue(connected.board.waitForLog("media exit", 5000));
    }

    /** 50000 random bytes: the board fetches and plays them, their length unknown. */
    private static File clip() throws Exception {
        byte[] data = new byte[50000];
        // The fixed seed 3 gives the same bytes on every run.
        new Random(3).nextBytes(data);
        // The nanoTime suffix keeps each clip's name unique in the shared temp directory.
        File clip = new File(File.createTempFile("media", "").getParentFile(), "clip-" + System.nanoTime() + ".mp4");
        Files.write(clip.toPath(), data);
        return clip;
    }

    /** A seek to where it stands (length unknown: 0, before any progress) lets later progress through. */
    @Test
    public void progressGoesOnAfterASeekToWhereItStands() throws Exception {
        SdkJobs sdk = new SdkJobs(l -> { });
        MediaCastManager mm = sdk.mediaManager();
        mm.requestMediaShow(SdkJobs.mediaInfo(clip()));
        // Up to 15 s is allowed for play to start, and the seek is sent only after that.
        assertTrue(sdk.await(15000, "media: onMediaPlay"));
        mm.sendMediaProgress(0.5);
        // Progress must resume within 3.5 s of the seek.
        assertTrue(sdk.await(3500, "media: onMediaPlayTime"));
        mm.exitMediaShow();
    }
}
