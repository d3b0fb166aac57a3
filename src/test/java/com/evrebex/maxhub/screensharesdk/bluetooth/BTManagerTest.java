/*
 * Tests BTManager pairing with and connecting to a board's Bluetooth audio sink through
 * BluetoothStack, which setUp powers on under the name Phone-1 and tearDown clears. listening
 * starts a board that reports a Bluetooth MAC and connects the session to it. It then registers an
 * audio sink at that MAC that either accepts or refuses pairing, and sets a listener that records
 * each callback in heard. connect adds bt.connect and waits for the first callback. The board's
 * log shows the POST the phone sends once connected.
 */
package com.evrebex.maxhub.screensharesdk.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.DeviceJobs;
import com.evrebex.maxhub.screensharesdk.ScreenShare;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.android.BluetoothStack;
import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J21: the phone bonds and connects A2DP to the board and tells it by POST; a refused pairing fails. */
@RunWith(RobolectricTestRunner.class)
public class BTManagerTest {
    /**
     * Used both as the board's --bluetooth value and as the sink's address, so the two match.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    /**
     * Synchronized because listener callbacks may arrive off the test thread.
     */
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Null until listening runs, which tearDown checks for.
     */
    private Board board;

    @Before
    public void setUp() {
        ScreenShare.getInstance().setContext(RuntimeEnvironment.getApplication());
        ScreenShare.getInstance().getConfig().setEnableBluetooth(true);
        BluetoothStack.powerOn("Phone-1");
    }

    @After
    public void tearDown() {
        ScreenShare.getInstance().destroy();
        ScreenShare.getInstance().getConfig().setEnableBluetooth(false);
        BluetoothStack.clear();
        ShadowCrcp.reset();
        if (board != null) {
            board.stop();
        }
    }

    private BTManager connect(boolean acceptsPairing) throws Exception {
        BTManager bt = listening(acceptsPairing);
        bt.connect(MAC);
        // The runFor result is not checked: a timeout leaves heard empty and fails the caller's
        // assertion instead.
        DartSide.runFor(() -> !heard.isEmpty(), 10_000);
        return bt;
    }

    private BTManager listening(boolean acceptsPairing) throws Exception {
        BTManager bt = ScreenShare.getInstance().getBtManager(); // made before the session, as mirroring may
        board = Board.start(Board.Options.parse("--name", "Room-1", "--bluetooth", MAC));
        assertEquals("", DeviceJobs.connect(board));
        BluetoothStack.addAudioSink(MAC, "Room-1", acceptsPairing);
        bt.setListener(new BTManager.BlueToothListener() {
            @Override public void onConnected() { heard.add("connected"); }
            @Override public void onDisconnected() { heard.add("disconnected"); }
            @Override public void onFailed(int errorCode) { heard.add("failed " + errorCode); }
        });
        return bt;
    }

    @Test
    public void bondsConnectsAndTellsTheBoard() throws Exception {
        BTManager bt = connect(true);
        // Exactly one callback, and it is connected.
        assertEquals(Collections.singletonList("connected"), heard);
        assertTrue(bt.isConnectedByCheckDevice());
        assertTrue(board.waitForLog("POST /bluetooth/connect", 5000));
        // The POST body names the phone by the name setUp powered it on with.
        assertTrue(board.log().stream().anyMatch(l -> l.contains("\"bluetoothName\":\"Phone-1\"")));

        bt.disconnect();
        assertTrue(DartSide.runFor(() -> !bt.isConnectedByCheckDevice(), 5000));
    }

    @Test
    public void refusedPairingFails() throws Exception {
        BTManager bt = connect(false);
        // A refused pairing is reported once as PAIR_ERROR, and the status shows no connection.
        assertEquals(Collections.singletonList("failed " + BTManager.ErrorCode.PAIR_ERROR), heard);
        assertFalse(bt.isConnectedByStatus());
    }

    @Test
    public void aCancelWhilePairingLeavesTheNextConnectWhole() throws Exception {
        BTManager bt = listening(true);
        bt.connect(MAC);
        while (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            shadowOf(Looper.getMainLooper()).runOneTask(); // until the board is found and pairing asked for
        }
        // Cancelling at this point leaves a requested pairing in flight; the test then disconnects
        // and connects again to see that this leftover does not spoil the next attempt.
        bt.cancelConnect();
        DartSide.runFor(() -> !heard.isEmpty(), 10_000); // the pairing asked for ends all the same
        bt.disconnect();
        assertTrue(DartSide.runFor(() -> !bt.isConnectedByCheckDevice(), 5000));
        // Cleared so that only the second connect's callbacks are checked.
        heard.clear();
        bt.connect(MAC);
        DartSide.runFor(() -> !heard.isEmpty(), 10_000);
        assertEquals(Collections.singletonList("connected"), heard);
    }

    @Test
    public void withoutAnAdapterAudioDoesNotGoOverBluetooth() {
        // With no adapter, both connection checks must report false without throwing.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertFalse(ScreenShare.getInstance().getBtManager().isConnectedByStatus());
        assertFalse(ScreenShare.getInstance().getBtManager().isConnectedByCheckDevice());
    }
}
