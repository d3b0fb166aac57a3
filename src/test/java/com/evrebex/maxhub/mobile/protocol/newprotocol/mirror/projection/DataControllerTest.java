/*
 * Checks that DataController hands packets to its DataSender in the order they were added,
 * including packets added before start. Two packets are added before start and one after. The
 * sender records each packet's first byte, so the sent list reads 1, 2, 3 only when nothing is
 * lost or reordered.
 */
package com.evrebex.maxhub.mobile.protocol.newprotocol.mirror.projection;

import com.evrebex.maxhub.crcp.video.sender.DataSender;
import com.evrebex.maxhub.mobile.protocol.base.ViewBoardData;
import com.evrebex.led.maxconfig.host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** DataController sends every packet in order, the one that came before its queue existed too. */
@RunWith(RobolectricTestRunner.class)
public class DataControllerTest {
    @Test
    public void sendsTheFirstPacketAndKeepsOrder() {
        List<Integer> sent = new CopyOnWriteArrayList<>();
        DataController dc = new DataController();
        // All listener callbacks are left empty; only what the sender receives is checked.
        dc.setOnDataControlerListener(new DataControlerListener() {
            @Override public void onBufferIsFull(boolean isFull) { }
            @Override public void onBufferCountFeedback(int count) { }
            @Override public void onViewBoardData(ViewBoardData data) { }
            @Override public void onMirrorStartEncode() { }
            @Override public void onMirrorStopEncode() { }
            @Override public void onResolutionChange(int width, int height) { }
        });
        dc.setSender(new DataSender(1L) {
            @Override public boolean sendData(byte[] data, int size, long timestamp) {
                // Only the first byte is recorded; it is unique per packet, so it identifies the
                // packet.
                sent.add((int) data[0]);
                return true;
            }
        });
        // The size argument matches each array's length, and the last argument rises with each
        // packet.
        dc.addPackage(new byte[]{1, 0, 0}, 3, 1);
        dc.addPackage(new byte[]{2, 0}, 2, 2);
        dc.start();
        dc.addPackage(new byte[]{3}, 1, 3);
        // Sending happens off the test thread, so the test waits up to 5 s for all three packets;
        // teardown then runs before the order is compared.
        assertTrue(DartSide.waitFor(() -> sent.size() == 3, 5000));
        dc.teardown();
        assertEquals("[1, 2, 3]", sent.toString());
    }
}
