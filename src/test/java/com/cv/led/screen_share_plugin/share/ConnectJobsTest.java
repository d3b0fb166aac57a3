/*
 * Runs the connection jobs against a Board started for each test, calling share/ methods through
 * DartSide and comparing the string replies with the SUCCESS and ERROR templates. setUp adds
 * LINK_CODE to the board's auth keys and puts the phone on the "BoardAP" Wi-Fi, so a QR connect
 * can reach the board. Tests that need the link-code service call startCloud, which sets
 * LinkCodeEnv's base URL property to a LinkCodeCloud. tearDown disconnects if still connected and
 * waits for the event, then stops the AP thread, clears FLAG_SYSTEM, stops the cloud, clears the
 * property, stops the board and resets ShadowCrcp, so no state reaches the next test.
 */
package com.cv.led.screen_share_plugin.share;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.wifi.WifiManager;

import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Phone;
import com.evrebex.maxhub.screensharesdk.ScreenShare;
import com.evrebex.maxhub.screensharesdk.ServerConnectCallback;
import com.evrebex.maxhub.screensharesdk.common.net.RetrofitManager;
import com.evrebex.maxhub.screensharesdk.common.utils.NetworkUtil;
import com.evrebex.maxhub.screensharesdk.connection.linkcode.LinkCodeEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import standin.board.Board;
import standin.crcp.ShadowCrcp;
import standin.servers.LinkCodeCloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J2-J7: connect by QR code, pin and link code, reconnect a saved board, disconnect, status, joining the board's AP. */
@RunWith(RobolectricTestRunner.class)
public class ConnectJobsTest {
    private static final String LINK_CODE = "123456";
    /**
     * Success carries the message in raw_message and an empty raw_code; for example the QR connect
     * yields raw_message "BoardAP".
     */
    private static final String SUCCESS = "ConnectResult { status: CONNECT_SUCCESS raw_message: \"%s\" raw_code: \"\" }";
    /**
     * Error fills both fields: format(ERROR, "Invalid QR code", 102) gives raw_message "Invalid QR
     * code" and raw_code "102".
     */
    private static final String ERROR = "ConnectResult { status: CONNECT_ERROR raw_message: \"%s\" raw_code: \"%d\" }";

    private Board board;
    private DartSide dart;
    private Context phone;
    private Thread apInRange;
    private LinkCodeCloud cloud;

    @Before
    public void setUp() throws Exception {
        Board.Options options = new Board.Options();
        options.authKeys.add(LINK_CODE);
        board = Board.start(options);
        phone = ScreenShare.getInstance().getContext();
        Phone.wifi(phone, "BoardAP", null);
        dart = new DartSide(line -> { });
    }

    @After
    public void tearDown() {
        // Events are cleared before disconnecting so the wait below can only match this
        // disconnect's event.
        if (status().contains("CONNECTED")) {
            dart.events.clear();
            dart.call("share/disconnect", null, 5000);
            waitForEvent("DISCONNECTED");
        }
        if (apInRange != null) apInRange.interrupt();
        // Clears the system-app flag from the shared application info so the next test starts
        // without it.
        phone.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_SYSTEM;
        if (cloud != null) cloud.stop();
        System.clearProperty(LinkCodeEnv.BASE_URL_PROPERTY);
        board.stop();
        ShadowCrcp.reset();
    }

    @Test
    public void connectsByQrCode() throws Exception {
        assertEquals(String.format(SUCCESS, "BoardAP"), connect(board.qrContent(), false));
        assertEquals("ScreenShareInfo { status: CONNECTED raw_message: \"\" }", status());
        assertTrue(board.waitForLog("opened", 5000));
    }

    @Test
    public void connectsByPinAndByLinkCode() {
        // The board's own PIN is accepted by checkPin ("true"), while LINK_CODE is not ("false")
        // and is instead resolved through the cloud.
        assertEquals("true", dart.call("share/checkPin", airCode(board.pin()), 5000));
        assertEquals(String.format(SUCCESS, board.name()), dart.call("share/connectByAirCode", airCode(board.pin()), 20000));
        dart.call("share/disconnect", null, 5000);
        waitForEvent("DISCONNECTED");

        startCloud();
        assertEquals("false", dart.call("share/checkPin", airCode(LINK_CODE), 5000));
        assertEquals(String.format(SUCCESS, board.name()), dart.call("share/connectByAirCode", airCode(LINK_CODE), 20000));
        // Entry 1 of the cloud log is the link-code lookup the connect made, answered 200 because
        // startCloud mapped LINK_CODE to the board's PIN.
        assertEquals("GET /api/user/linkCode/info?linkCode=123456 -> 200", cloud.log().get(1));
    }

    @Test
    public void autoConnectsToTheBoardSavedForItsSsid() {
        connect(board.qrContent(), false);
        dart.call("share/disconnect", null, 5000);
        waitForEvent("DISCONNECTED");
        // A map with no "ssid" offers no saved board, so auto connect stays unavailable.
        dart.call("share/handleReceiverSSid", new HashMap<>(), 5000);
        assertEquals("false", dart.call("share/isCanAutoConnect", null, 5000));

        Map<String, Object> ssid = new HashMap<>();
        ssid.put("ssid", "BoardAP");
        dart.call("share/handleReceiverSSid", ssid, 5000);
        // Naming "BoardAP", the SSID saved by the earlier QR connect, makes auto connect
        // available; the flag is polled because it may turn true only after the call returns.
        assertTrue(DartSide.waitFor(() -> ScreenSharePoxy.INSTANCE.isCanAutoConnect(), 20000));
        assertEquals(String.format(SUCCESS, "BoardAP"), dart.call("share/autoConnect", null, 20000));
    }

    @Test
    public void disconnectsAndReportsABoardGoingAway() {
        connect(board.qrContent(), false);
        dart.call("share/disconnect", null, 5000);
        assertTrue(waitForEvent("DISCONNECTED raw_message: \"BoardAP\""));
        assertEquals("ScreenShareInfo { status: IDLE raw_message: \"\" }", status());

        connect(board.qrContent(), false);
        // Clearing here makes the DISCONNECTED_BY_ERROR match come from board.drop and not from
        // the earlier disconnect.
        dart.events.clear();
        board.drop();
        assertTrue(waitForEvent("DISCONNECTED_BY_ERROR"));
        assertEquals("ScreenShareInfo { status: IDLE raw_message: \"\" }", status());
    }

    @Test
    public void joinsTheBoardsWifiBeforeConnecting() {
        Phone.wifi(phone, "HomeWifi", null);
        Phone.systemApp(phone);
        Phone.location(phone);
        // The phone starts on another network, as a system app with location, and the board's AP
        // is in range with its password; with isApPriority true the connect must switch to the AP
        // first.
        apInRange = Phone.apInRange(phone, "BoardAP", "boardpass", "127.0.0.1");
        assertEquals(String.format(SUCCESS, "BoardAP"), connect(board.qrContent(), true));
        // The phone's Wi-Fi name afterwards shows it really joined the board's AP.
        assertEquals("BoardAP", NetworkUtil.getWifiName(phone));
    }

    @Test
    public void failsWithTheReasonOfABadCodeAnUnreachableBoardOrAWrongPin() throws Exception {
        // Each failure has its own code: 102 for text that is no board code, 103 for a "BOARD2"
        // code.
        assertEquals(String.format(ERROR, "Invalid QR code", 102), connect("not a board", false));
        assertEquals(String.format(ERROR, "Unsupported QR code protocol", 103), connect("BOARD2;ip=127.0.0.1;port=1", false));

        // The QR text is read while the board runs; stopping it then leaves the address
        // unreachable, so the connect times out with 306.
        String qr = board.qrContent();
        board.stop();
        assertEquals(String.format(ERROR, "Connecting to the screen timed out", 306), connect(qr, false));

        startCloud();
        assertEquals(String.format(ERROR, "Invalid PIN code", 104), dart.call("share/connectByAirCode", airCode("654321"), 20000));
        // The wrong code 654321 is looked up in the cloud, answered 404, and reported as invalid
        // PIN 104.
        assertEquals("GET /api/user/linkCode/info?linkCode=654321 -> 404", cloud.log().get(1));
    }

    @Test
    public void wifiTurnedOffIsReportedOnce() {
        ((WifiManager) phone.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        List<String> errors = new ArrayList<>();
        // The connect manager is called directly with a callback that records each onError
        // message, so the count shows how often the error was reported.
        ScreenShare.getInstance().getConnectManager().connect(board.qrContent(), false, new ServerConnectCallback() {
            @Override public void onSyncWifi(String info) { }
            @Override public void onSuccess(String ssid) { }
            @Override public void onError(String msg, int code) { errors.add(msg); }
        });
        assertEquals(1, errors.size());
    }

    @Test
    public void theCloudServiceMakesItsObservableCalls() {
        // Only checks that the service returns a non-null object for the link-code call.
        assertNotNull(RetrofitManager.getServer(new OkHttpClient()).getLinkCodeInfo(LINK_CODE));
    }

    private void startCloud() {
        try {
            // The cloud maps LINK_CODE to the board's PIN; the IOException is rethrown as
            // AssertionError so callers need no throws clause.
            cloud = LinkCodeCloud.start(0).put(LINK_CODE, board.pin());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        System.setProperty(LinkCodeEnv.BASE_URL_PROPERTY, cloud.baseUrl());
    }

    private String connect(String qr, boolean apPriority) {
        Map<String, Object> args = new HashMap<>();
        args.put("qrcodeInfo", qr);
        args.put("isApPriority", apPriority);
        // Twenty seconds leaves room for the connect to time out or switch Wi-Fi before the reply
        // is read.
        return dart.call("share/connect", args, 20000);
    }

    private static Map<String, Object> airCode(String code) {
        Map<String, Object> args = new HashMap<>();
        args.put("airCode", code);
        return args;
    }

    private String status() {
        return dart.call("share/getStatus", null, 5000);
    }

    private boolean waitForEvent(String text) {
        // Matches a substring of any event so far, so "DISCONNECTED" also matches
        // "DISCONNECTED_BY_ERROR"; returns false after 20 seconds without one.
        return DartSide.waitFor(() -> dart.events.stream().anyMatch(e -> e.contains(text)), 20000);
    }
}
