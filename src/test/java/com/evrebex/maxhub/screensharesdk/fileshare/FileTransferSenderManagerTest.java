/*
 * Sends files from the phone side to a board that is started fresh for each test in its own temp
 * folder, then checks the outcome through the text lines SdkJobs collects and through the board's
 * log. Before each test the board starts and the phone connects. After each test the phone
 * disconnects, the board stops and ShadowCrcp is reset, in that order. JUnit makes a new instance
 * for every test, so the board options a test changes never carry over to the next one.
 */
package com.evrebex.maxhub.screensharesdk.fileshare;

import android.net.Uri;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.SdkJobs;
import com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer.FileTransferSenderService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.RejectedExecutionException;

import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J18: files sent to the board arrive byte for byte; a board's refusal and the sender's cancel stop it. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferSenderManagerTest {
    /**
     * Board.start reads these options, and the tests change refuseFiles and fileDelayMs after
     * that; the tests count on the board seeing those later changes on the same object.
     */
    private final Board.Options options = new Board.Options();
    private Board board;
    private DartSide dart;
    /**
     * The lambda ignores what it is given; the tests read sdk.lines instead.
     */
    private final SdkJobs sdk = new SdkJobs(l -> { });

    @Before
    public void connect() throws Exception {
        options.dir = Files.createTempDirectory("board").toFile();
        board = Board.start(options);
        dart = SdkJobs.connect(board);
    }

    @After
    public void disconnect() {
        // The disconnect waits up to 5000 ms before the board is stopped, so the phone leaves
        // while the board can still answer.
        dart.call("share/disconnect", null, 5000);
        board.stop();
        ShadowCrcp.reset();
    }

    static File file(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // The generator is seeded with the size, so a file of a given size holds the same bytes on
        // every run.
        new Random(size).nextBytes(data);
        // A new temp directory is made on each call, so two files with the same name never
        // overwrite each other.
        File f = new File(Files.createTempDirectory("phone").toFile(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void sentFilesArriveIdenticalWithProgressAndFinish() throws Exception {
        // One file is large (200000 bytes) and one is tiny (10 bytes).
        List<File> files = Arrays.asList(file("a.bin", 200000), file("b.txt", 10));
        sdk.send(files, board);
        assertTrue(sdk.lines.contains("send: onRequestAgreed"));
        assertTrue(sdk.lines.contains("send: onSendingProgressUpdated " + Uri.fromFile(files.get(0)) + " 1.0"));
        assertTrue(sdk.lines.contains("send: onSendingStateChanged " + Uri.fromFile(files.get(1)) + " 3"));
        assertTrue(sdk.lines.contains("send: onSendingFinished hasError=false"));
        // Exactly two "identical to" lines, one for each file, so a missing or repeated check
        // fails.
        assertTrue(sdk.lines.stream().filter(l -> l.contains(" identical to ")).count() == 2);
    }

    @Test
    public void aRefusalComesBackAndACancelStopsTheSend() throws Exception {
        new FileTransferSenderService().destroy(); // destroy before init does no harm
        FileTransferSenderManager sm = sdk.senderManager();
        List<Uri> uris = Collections.singletonList(Uri.fromFile(file("c.bin", 5000)));
        // This is set before sendFiles so that the board refuses this first request.
        options.refuseFiles = true;
        sm.sendFiles(uris);
        assertTrue(sdk.await(5000, "send: onRequestRefused"));

        options.refuseFiles = false;
        // A 500 ms delay for each file keeps the transfer open long enough for cancelSendFiles to
        // reach it. The cleared lines leave only this second attempt visible to the asserts.
        options.fileDelayMs = 500;
        sdk.lines.clear();
        sm.sendFiles(uris);
        sm.cancelSendFiles(uris);
        assertTrue(board.waitForLog("phone cancelled", 5000));
        assertTrue(board.waitForLog("files done", 5000));
        // The condition is never true, so this is a plain 300 ms pause that lets any late
        // callbacks arrive before the test checks that none came.
        DartSide.waitFor(() -> false, 300);
        assertTrue(sdk.lines.contains("send: onRequestAgreed"));
        assertFalse(sdk.lines.stream().anyMatch(l -> l.startsWith("send: onSendingFinished") || l.startsWith("send: onSendingProgress")));
        // The cancelled file must not remain in the board's folder.
        assertFalse(new File(options.dir, "c.bin").exists());
    }

    @Test
    public void anAnswerAfterDestroyIsNotHandedToTheStoppedExecutor() throws Exception {
        FileTransferSenderManager sm = sdk.senderManager();
        options.fileDelayMs = 500;
        sm.sendFiles(Collections.singletonList(Uri.fromFile(file("g.bin", 5000))));
        // Destroy runs while the board's answer is still held back by the 500 ms delay, so the
        // answer comes after the manager is gone.
        sm.destroy();
        assertTrue(board.waitForLog("accepted 1 files", 5000));
        DartSide.waitFor(() -> false, 500);
        // Nothing logged under the CrcpStandIn tag may carry a RejectedExecutionException.
        assertFalse(ShadowLog.getLogsForTag("CrcpStandIn").stream().anyMatch(l -> l.throwable instanceof RejectedExecutionException));
    }
}
