/*
 * Each test starts an OtaServer from a temporary description file and a 5000-byte package, and
 * sets its base URL as the system property "ota.base.url". The plugin's "ota/..." methods are then
 * called through DartSide, and replies and events are checked as text. The tests cover finding an
 * update or none, a 403, a refused connection, and an exception with no message, download progress
 * with the later install intents, a length mismatch and cancel, failures with no activity
 * attached, and OtaDownloadService started directly. After each test the server is stopped and the
 * property cleared.
 */
package com.cv.led.screen_share_plugin.ota;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.cv.led.screen_share_plugin.ScreenSharePluginApplication;
import com.evrebex.led.maxconfig.host.DartSide;
import com.evrebex.led.maxconfig.host.Start;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import standin.servers.OtaServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14, J15: check for an update at the OTA server stand-in, download and install it, and the failures. */
@RunWith(RobolectricTestRunner.class)
public class OtaUpdateActivityOfLifeTest {
    /**
     * Holds the description file and the package; the folder is removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private OtaServer server;
    private byte[] apk;

    /**
     * The package bytes come from Random(1), so each call writes the same 5000 bytes, and apk
     * keeps them for comparison. The options come first and the two paths last: serve("12",
     * "--rate", "4000") passes ["--rate", "4000", description, package].
     */
    private OtaServer serve(String versionCode, String... options) throws Exception {
        File description = folder.newFile(), pkg = new File(folder.getRoot(), "app-" + versionCode + ".apk");
        Files.write(description.toPath(), ("{\"versionCode\":\"" + versionCode + "\",\"updateDesc\":\"new\"}").getBytes());
        apk = new byte[5000];
        new Random(1).nextBytes(apk);
        Files.write(pkg.toPath(), apk);
        String[] args = Arrays.copyOf(options, options.length + 2);
        args[options.length] = description.getPath();
        args[options.length + 1] = pkg.getPath();
        server = OtaServer.start(OtaServer.Options.parse(args));
        // install() reads this property to build the download URL.
        System.setProperty("ota.base.url", server.baseUrl());
        return server;
    }

    @After
    public void stop() {
        // Leaves no server running and no property set for the next test.
        if (server != null) server.stop();
        System.clearProperty("ota.base.url");
    }

    @Test
    public void checkFindsTheUpdateOrNone() throws Exception {
        DartSide dart = new DartSide(line -> { });
        // Serving versionCode 12 while the request carries versionCode=11 gives has_update true,
        // with file_size 5000 and the download URL under the server's base.
        serve("12");
        String info = dart.call("ota/checkUpdate", null, 5000);
        assertTrue(info, info.startsWith("OtaInfo { state: OTA_SUCCESS state_msg: \"\" has_update: true update_desc: \"new\" version_code: \"12\" file_size: 5000 download_url: \"" + server.baseUrl() + "/download/app-12.apk\""));
        // The first logged request must carry appKey=local-app-key and versionCode=11.
        assertTrue(server.log().get(0).contains("appKey=local-app-key") && server.log().get(0).contains("versionCode=11"));
        server.stop();
        // Serving the same versionCode 11 gives has_update false.
        serve("11");
        assertTrue(dart.call("ota/checkUpdate", null, 5000).startsWith("OtaInfo { state: OTA_SUCCESS state_msg: \"\" has_update: false"));
    }

    @Test
    public void checkFailures() throws Exception {
        DartSide dart = new DartSide(line -> { });
        // A server started with a different app key answers 403; once it is stopped, the next
        // check fails with "Connection refused".
        serve("12", "--app-key", "another-app");
        assertTrue(dart.call("ota/checkUpdate", null, 5000).startsWith("OtaInfo { state: OTA_FAILED state_msg: \"HTTP request failed, code: 403\""));
        server.stop();
        assertTrue(dart.call("ota/checkUpdate", null, 5000).startsWith("OtaInfo { state: OTA_FAILED state_msg: \"Connection refused\""));
        // The context is saved and restored in finally, so later tests get it back even if the
        // assertion fails.
        Context context = ScreenSharePluginApplication.INSTANCE.getContext();
        ScreenSharePluginApplication.INSTANCE.setContext(null);   // an exception without a message
        try {
            assertTrue(dart.call("ota/checkUpdate", null, 5000).startsWith("OtaInfo { state: OTA_FAILED state_msg: \"java.lang.NullPointerException\""));
        } finally {
            ScreenSharePluginApplication.INSTANCE.setContext(context);
        }
    }

    @Test
    public void downloadsWithProgressAndInstallsOnceAllowed() throws Exception {
        DartSide dart = new DartSide(line -> { });
        serve("12");
        // Prompts are accepted; the call returns INVOKE_SUCCESS at once, while the download
        // continues in the background.
        dart.answers = () -> Start.answerPrompts(dart.controller.get(), true);
        assertEquals("InvokeResult { status: INVOKE_SUCCESS raw_message: \"\" }", dart.call("ota/installUpdate", install(5000), 5000));
        // Each poll answers pending prompts and records started activities. It stops once two have
        // started: the unknown-sources settings screen and then the installer.
        assertTrue(DartSide.waitFor(() -> { dart.answers.run(); dart.reportStarted(); return dart.started.size() == 2; }, 10000));
        // The first progress event reports 1024 of 5000 bytes, and the last reports the completed
        // 5000 of 5000.
        assertTrue(dart.events.get(0).endsWith("OtaDownLoadInfo { state: OTA_DOWNLOADING state_msg: \"\" total: 5000 len: 1024 }"));
        assertTrue(dart.events.get(dart.events.size() - 1).endsWith("OTA_DOWNLOAD_COMPLETE state_msg: \"\" total: 5000 len: 5000 }"));
        Application app = RuntimeEnvironment.getApplication();
        // The saved file in the app's external Downloads folder must equal the served bytes.
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "app-12.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", dart.started.get(0).getAction());
        Intent install = dart.started.get(1);
        // The installer gets a content URI from the app's provider and the package-archive MIME
        // type.
        assertEquals("content://com.evrebex.led.maxconfig.provider/ota_download/app-12.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void wrongLengthFailsAndCancelStops() throws Exception {
        DartSide dart = new DartSide(line -> { });
        // An expected length of 4000 against the 5000 served bytes fails with the length-mismatch
        // message and zeroed totals.
        serve("12", "--rate", "4000");
        dart.call("ota/installUpdate", install(4000), 5000);
        assertTrue(DartSide.waitFor(() -> !dart.events.isEmpty(), 5000));
        assertTrue(dart.events.get(0).endsWith("OTA_FAILED state_msg: \"The downloaded file length does not match the expected length\" total: 0 len: 0 }"));
        dart.events.clear();
        // A second download is started and cancelled once its first event arrives. waitFor(() ->
        // false, 2000) only waits 2 s, after which no new event and no OTA_DOWNLOAD_COMPLETE may
        // have appeared.
        dart.call("ota/installUpdate", install(5000), 5000);
        assertTrue(DartSide.waitFor(() -> !dart.events.isEmpty(), 5000));
        assertEquals("InvokeResult { status: INVOKE_SUCCESS raw_message: \"\" }", dart.call("ota/cancelUpdate", null, 5000));
        int seen = dart.events.size();
        DartSide.waitFor(() -> false, 2000);
        assertEquals(seen, dart.events.size());
        assertFalse(dart.events.toString().contains("OTA_DOWNLOAD_COMPLETE"));
    }

    @Test
    public void failuresKeepTheirMessagesWithNoActivity() throws Exception {
        DartSide dart = new DartSide(line -> { });
        serve("12", "--app-key", "another-app");
        // With the engine detached from its activity, the check and the download still report
        // their usual failure messages.
        dart.controller.get().getFlutterEngine().detachFromActivity(false);
        assertTrue(dart.call("ota/checkUpdate", null, 5000).startsWith("OtaInfo { state: OTA_FAILED state_msg: \"HTTP request failed, code: 403\""));
        dart.call("ota/installUpdate", install(4000), 5000);
        assertTrue(DartSide.waitFor(() -> !dart.events.isEmpty(), 5000));
        assertTrue(dart.events.get(0).endsWith("OTA_FAILED state_msg: \"The downloaded file length does not match the expected length\" total: 0 len: 0 }"));
    }

    @Test
    public void serviceDownloadsWithItsExtras() throws Exception {
        serve("12");
        // The service is given only the URL and length extras, and writes into the external
        // storage root. The test polls until the file reaches 5000 bytes, then compares the
        // contents.
        Intent intent = new Intent().putExtra(OtaDownloadService.KEY_TARGET_URL, server.baseUrl() + "/download/app-12.apk")
                .putExtra(OtaDownloadService.KEY_CONTENT_LENGTH, 5000L);
        Robolectric.buildService(OtaDownloadService.class, intent).create().startCommand(0, 1);
        File file = new File(Environment.getExternalStorageDirectory(), "app-12.apk");
        assertTrue(DartSide.waitFor(() -> file.length() == 5000, 5000));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    /**
     * The arguments for "ota/installUpdate". content_length is the expected size, so 4000 forces
     * the length mismatch against the 5000 served bytes.
     */
    private static Map<String, Object> install(int length) {
        Map<String, Object> args = new HashMap<>();
        args.put("key_target_url", System.getProperty("ota.base.url") + "/download/app-12.apk");
        args.put("key_file_name", "app-12.apk");
        args.put("content_length", length);
        return args;
    }
}
