/*
 * Checks DiscoverManager finding a board through network service discovery. setUp starts a board,
 * registers a listener that collects each auto-fill result, types the first four characters of the
 * board's pin, starts scanning and then advertises the board under the TYPE service type. Each
 * result handed to the listener is kept in filled, and last reads the newest. tearDown destroys
 * discovery and ScreenShare and clears the advertised services before stopping the board.
 */
package com.evrebex.maxhub.screensharesdk.discover;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.maxhub.screensharesdk.ScreenShare;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.android.ShadowNsdNetwork;
import standin.board.Board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J20: a board advertised on the network is found by its pin code and auto-filled; lost or closed, it goes. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverManagerTest {
    private static final String TYPE = "_maxhubmobile._tcp.";
    /**
     * Every list passed to the auto-fill listener, in order; synchronized because discovery
     * callbacks may come from other threads.
     */
    private final List<List<String>> filled = Collections.synchronizedList(new ArrayList<>());
    private Board board;
    private DiscoverManager discover;

    @Before
    public void setUp() throws Exception {
        ScreenShare.getInstance().setContext(RuntimeEnvironment.getApplication());
        board = Board.start(new Board.Options());
        discover = ScreenShare.getInstance().getDiscoverManager();
        discover.setAutoPinCodeListener(filled::add);
        discover.autoFillPinCode(board.pin().substring(0, 4));
        discover.startScan();
        advertise(false);
    }

    @After
    public void tearDown() {
        discover.destroy();
        ScreenShare.getInstance().destroy();
        ShadowNsdNetwork.clear();
        board.stop();
    }

    private void advertise(boolean closed) throws Exception {
        // Advertises the board's name, IP and port with TXT data from the board; closed set to
        // true marks its pin as closed.
        ShadowNsdNetwork.advertise(board.name(), TYPE, InetAddress.getByName(board.ip()), board.port(), board.nsdTxt(closed));
    }

    /**
     * The newest auto-fill result; this throws if none has arrived yet.
     */
    private List<String> last() {
        return filled.get(filled.size() - 1);
    }

    @Test
    public void advertisedPinIsFoundAndAutoFilled() {
        assertTrue(DartSide.runFor(() -> last().contains(board.pin()), 5000));
        // A shorter, three-character prefix also returns the found pin directly.
        assertEquals(Collections.singletonList(board.pin()), discover.autoFillPinCode(board.pin().substring(0, 3)));
    }

    @Test
    public void closedPinAndLostServiceAreRemoved() throws Exception {
        assertTrue(DartSide.runFor(() -> last().contains(board.pin()), 5000));
        advertise(true);
        // A pin advertised as closed is removed, and an empty list is reported.
        assertTrue(DartSide.runFor(() -> last().isEmpty(), 5000));
        discover.autoFillPinCode(board.pin().substring(0, 4)); // typed again: a later find is told again
        advertise(false);
        assertTrue(DartSide.runFor(() -> last().contains(board.pin()), 5000));
        // Withdrawing the service removes the pin as well; afterwards even the full pin matches
        // nothing.
        ShadowNsdNetwork.withdraw(board.name());
        assertTrue(DartSide.runFor(() -> last().isEmpty(), 5000));
        assertTrue(discover.autoFillPinCode(board.pin()).isEmpty());
    }
}
