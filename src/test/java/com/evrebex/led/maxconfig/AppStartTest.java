/*
 * Starts the app through DartSide and calls one method on each channel, share, common, qrcode and
 * ota, checking that each answers: an idle status, a success result, a boolean permission reply,
 * and "not implemented" for an unknown ota method.
 */
package com.evrebex.led.maxconfig;

import com.evrebex.led.maxconfig.host.DartSide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J1: the app and its SDK start, MainActivity registers the plugin, and every channel answers. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndEveryChannelAnswers() {
        DartSide dart = new DartSide(line -> { });
        assertEquals("ScreenShareInfo { status: IDLE raw_message: \"\" }", dart.call("share/getStatus", null, 5000));
        assertTrue(dart.call("common/backDesktop", null, 5000).startsWith("InvokeResult { status: INVOKE_SUCCESS"));
        // Either value is accepted, since this test sets no permission answer.
        assertTrue(dart.call("qrcode/requestCameraPermission", null, 5000).matches("true|false"));
        assertEquals("not implemented", dart.call("ota/noSuchCall", null, 5000));
    }
}
