/*
 * Starts a board with a name, an OS and one property given on its command line, connects to it,
 * and checks that DeviceInfoManager reports those values. After ScreenShare disconnects, reading a
 * property from the same manager throws. tearDown destroys ScreenShare, resets ShadowCrcp and
 * stops the board.
 */
package com.evrebex.maxhub.screensharesdk.device;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.DeviceJobs;
import com.evrebex.maxhub.screensharesdk.ScreenShare;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.board.Board;
import standin.crcp.ShadowCrcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** J23: the connected board's name, OS and properties, as given on its command line; none without a connection. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoManagerTest {
    private Board board;

    @After
    public void tearDown() {
        ScreenShare.getInstance().destroy();
        ShadowCrcp.reset();
        board.stop();
    }

    @Test
    public void readsTheConnectedBoardsValuesAndNothingOnceDisconnected() throws Exception {
        ScreenShare.getInstance().setContext(RuntimeEnvironment.getApplication());
        board = Board.start(Board.Options.parse("--name", "Room-9", "--os", "Windows", "--prop", "screen=4K"));
        assertEquals("", DeviceJobs.connect(board));
        DeviceInfoManager info = ScreenShare.getInstance().getDeviceInfoManager();
        assertEquals("Room-9", info.getDeviceName());
        // The Windows OS given on the command line makes isWindowOs true and isAndroidOs false.
        assertTrue(info.isWindowOs());
        assertFalse(info.isAndroidOs());
        assertEquals("4K", info.getProperty("screen"));
        // An unknown key gives an empty string, not null.
        assertEquals("", info.getProperty("noSuchKey"));

        ScreenShare.getInstance().disconnect();
        // Waits up to 5 s for the disconnect to take effect before reading again.
        DartSide.runFor(() -> !ScreenShare.getInstance().isConnected(), 5000);
        // Once disconnected, the same manager instance throws a RuntimeException on a read instead
        // of returning an empty value.
        assertThrows(RuntimeException.class, () -> info.getProperty("osName"));
    }
}
