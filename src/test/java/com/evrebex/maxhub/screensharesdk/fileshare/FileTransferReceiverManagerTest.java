/*
 * Tests the phone receiving files from a connected board. ConnectedBoard serves as a JUnit rule
 * giving each test a board, and SdkJobs drives the receive and collects its log lines. The files
 * come from FileTransferSenderManagerTest's file helper, and the answer agree, refuse or cancel
 * decides whether they end up in SdkJobs.saveDir(). The last test destroys a
 * FileTransferReceiverService and then has the board offer files anyway.
 */
package com.evrebex.maxhub.screensharesdk.fileshare;

import com.evrebex.led.maxconfig.host.ConnectedBoard;
import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.SdkJobs;
import com.evrebex.maxhub.mobile.protocol.newprotocol.filetransfer.FileTransferReceiverService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J19: files the board offers are saved into the save dir when agreed; refusing or cancelling saves nothing. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferReceiverManagerTest {
    @Rule
    public final ConnectedBoard connected = new ConnectedBoard();
    /**
     * The empty line consumer discards the output stream; the log lines are read back through
     * sdk.lines.
     */
    private final SdkJobs sdk = new SdkJobs(l -> { });

    @Test
    public void agreedFilesAreSavedIdenticalAndScanned() throws Exception {
        // A 150000-byte file and an empty one, so both a sizeable and a zero-length transfer are
        // covered.
        List<File> files = Arrays.asList(FileTransferSenderManagerTest.file("d.bin", 150000), FileTransferSenderManagerTest.file("e.txt", 0));
        sdk.receive(files, "agree", connected.board);
        File saved = new File(SdkJobs.saveDir(), "d.bin");
        // The expected line names the source file, state 3 and the path where the file was saved.
        assertTrue(sdk.lines.contains("receive: onReceivedStateChanged " + files.get(0) + " 3 " + saved));
        assertTrue(sdk.lines.contains("receive: onReceivedFinished hasError=false"));
        // Each of the two files is logged exactly once as identical to its saved copy.
        assertTrue(sdk.lines.stream().filter(l -> l.contains(" identical to ")).count() == 2);
        // The saved file is passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved.getAbsolutePath()));
    }

    @Test
    public void refusingOrCancellingSavesNothing() throws Exception {
        List<File> files = Collections.singletonList(FileTransferSenderManagerTest.file("f.bin", 3000));
        sdk.receive(files, "refuse", connected.board);
        assertTrue(connected.board.waitForLog("phone refused the files", 5000));
        sdk.receive(files, "cancel", connected.board);
        assertTrue(connected.board.waitForLog("phone cancelled receiving " + files.get(0), 5000));
        // A 300 ms pause lets any late transfer show in the board's log before checking that f.bin
        // was never sent.
        DartSide.waitFor(() -> false, 300);
        assertFalse(connected.board.log().stream().anyMatch(l -> l.contains("sent f.bin")));
        assertFalse(new File(SdkJobs.saveDir(), "f.bin").exists());
    }

    @Test
    public void anOfferAfterDestroyIsNotHandedToTheStoppedExecutor() throws Exception {
        FileTransferReceiverService service = new FileTransferReceiverService();
        service.init(null);
        service.destroy();
        // Every session the board holds is offered a small file after the service has been
        // destroyed.
        for (String sid : connected.board.sessions()) connected.board.files().offer(sid, Collections.singletonList(FileTransferSenderManagerTest.file("h.bin", 10)));
        DartSide.waitFor(() -> false, 500);
        // No log entry under the CrcpStandIn tag may carry a RejectedExecutionException.
        assertFalse(ShadowLog.getLogsForTag("CrcpStandIn").stream().anyMatch(l -> l.throwable instanceof RejectedExecutionException));
    }
}
