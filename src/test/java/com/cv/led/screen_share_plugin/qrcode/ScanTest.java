/*
 * Drives the QR scan and camera-permission calls through DartSide and checks their text replies,
 * with a Person object answering the permission prompt and the scanner screen. setUp builds a
 * fresh pair for each test. A test sets the Person fields before the call that reads them, because
 * each reply depends on the answer given at that moment.
 */
package com.cv.led.screen_share_plugin.qrcode;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** J11: scanning a QR code with CaptureActivity, and the camera permission. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private DartSide dart;
    private Person person;

    @Before
    public void setUp() {
        dart = new DartSide(line -> { });
        // Hooking the Person into DartSide lets calls that show UI be answered by it; both take a
        // line consumer that drops every line.
        dart.person = person = new Person(line -> { });
    }

    @Test
    public void scanRepliesTheQrCodeText() {
        person.grant = true;
        person.scan = "BOARD1;ip=127.0.0.1;port=7000";
        // Permission is asked first so the scan that follows has the camera; this call's own reply
        // is not checked.
        dart.call("qrcode/requestCameraPermission", null, 5000);
        assertEquals("ScanResult { type: BARCODE raw_content: \"BOARD1;ip=127.0.0.1;port=7000\" }",
                dart.call("qrcode/scan", null, 15000));
    }

    @Test
    public void permissionAnswerArrivesAsEvent() {
        person.grant = false;
        // The reply and the event are checked apart: the call answers "true" although the person
        // refuses, and the refusal arrives only as the first event, so the whole event list has
        // exactly one entry.
        assertEquals("true", dart.call("qrcode/requestCameraPermission", null, 5000));
        assertEquals("[screen_share/qrcode/events: PERMISSION_NOT_GRANTED]", dart.events.toString());
        person.grant = true;
        dart.call("qrcode/requestCameraPermission", null, 5000);
        assertEquals("screen_share/qrcode/events: PERMISSION_GRANTED", dart.events.get(1));
        // Once permission has been granted, a further request answers "false".
        assertEquals("false", dart.call("qrcode/requestCameraPermission", null, 5000));
    }

    @Test
    public void noCameraIsAnErrorAndBackCancels() {
        // With no permission granted yet, scan replies ERROR "unknown"; the queued "back" later
        // makes the scanner screen reply CANCELLED.
        assertEquals("ScanResult { type: ERROR raw_content: \"unknown\" }", dart.call("qrcode/scan", null, 5000));
        person.ui.add("back");
        person.grant = true;
        dart.call("qrcode/requestCameraPermission", null, 5000);
        assertEquals("ScanResult { type: CANCELLED raw_content: \"cancel\" }", dart.call("qrcode/scan", null, 5000));
    }

    @Test
    public void scanWithNoActivityRepliesError() throws Exception {
        // Detaching the engine from its activity leaves scan nothing to start from, so it replies
        // ERROR like the no-camera case.
        dart.controller.get().getFlutterEngine().detachFromActivity(false);
        assertEquals("ScanResult { type: ERROR raw_content: \"unknown\" }", dart.call("qrcode/scan", null, 5000));
    }
}
