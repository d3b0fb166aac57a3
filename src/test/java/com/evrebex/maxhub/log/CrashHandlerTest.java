/*
 * Checks, through Robolectric, that CrashHandler catches an uncaught exception from another thread
 * once init has been given the application. It writes a report for the current day, broadcasts the
 * crash and still passes the exception on to the default handler that was in place before. setUp
 * installs a recording default handler before each test. tearDown restores the JVM's earlier
 * default and clears the hook, because CrashHandler is a shared instance and its state would
 * otherwise carry into the next test. Reports go under external storage when it is mounted and to
 * the app's private files when it is removed.
 */
package com.evrebex.maxhub.log;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J25: once installed, an uncaught exception is written to the day's crash file and broadcast. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * The JVM-wide default handler as it was before the test, kept so tearDown can restore it;
     * otherwise this test's recorder would stay installed for every later test in the same JVM.
     */
    private Thread.UncaughtExceptionHandler before;
    /**
     * Exceptions that reached the replaced default handler. They are added from the crashing
     * thread and read from the test thread, hence the copy-on-write list.
     */
    private final List<Throwable> passedOn = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        before = Thread.getDefaultUncaughtExceptionHandler();
        // Set before init runs, so this recorder is the earlier handler that CrashHandler finds
        // and passes exceptions on to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(before);
        // Clears any hook a test set, such as the throwing one in the private-files test, since
        // the handler instance outlives the test.
        CrashHandler.getInstance().setHandler(null);
    }

    private static String today() {
        // Day stamp in the same yyyy-MM-dd form as the crash file name, e.g. 2020-01-03 for the
        // file 2020-01-03.crash.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Throws e on a new thread named crasher, so it goes through the default uncaught handler
     * rather than failing the test thread; join waits until that handler has run before the test
     * reads files or broadcasts.
     */
    private static void crashInThread(Throwable e) throws InterruptedException {
        Thread t = new Thread(() -> { throw (RuntimeException) e; }, "crasher");
        t.start();
        t.join();
    }

    @Test
    public void uncaughtExceptionIsWrittenOnceAndBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().init(app);
        RuntimeException crash = new IllegalStateException("board went away", new java.io.IOException("socket closed"));
        crashInThread(crash);

        // Expected location: external storage, then Logs/<package>/crash/<day>.crash.
        File file = new File(Environment.getExternalStorageDirectory(), "Logs/" + app.getPackageName() + "/crash/" + today() + ".crash");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The header line must come before the stack trace section.
        assertTrue(text.indexOf("Application Crash Info") < text.indexOf("Stack Trace : "));
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // exact number of times the cause line appears; one means the cause chain is printed once.
        assertEquals(1, text.split("Caused by: java.io.IOException: socket closed", -1).length - 1);
        // The first broadcast recorded by the application's shadow is the crash notice, carrying
        // the package name and the exception message in its extras.
        Intent sent = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals("com.syviza.action.other.APP_CRASH", sent.getAction());
        assertEquals(app.getPackageName(), sent.getStringExtra("PACKAGE_NAME"));
        assertTrue(sent.getStringExtra("crash_info").contains("board went away"));
        // The very same exception object still reaches the earlier default handler.
        assertEquals(crash, passedOn.get(0));
    }

    @Test
    public void theHeaderTellsTheTimeOfTheCrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler.getInstance().init(app);
        Thread.sleep(1100); // the crash comes a while after the handler was set up
        SimpleDateFormat second = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // from and to bracket the crash to the second; strings in yyyy-MM-dd HH:mm:ss form sort in
        // time order, so plain string comparison checks the range.
        String from = second.format(new Date());
        crashInThread(new IllegalStateException("later"));
        String to = second.format(new Date());

        File file = new File(Environment.getExternalStorageDirectory(), "Logs/" + app.getPackageName() + "/crash/" + today() + ".crash");
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // lastIndexOf picks the newest report in case the day's file holds more than one; the time
        // is the from.length() characters that follow the header label.
        int at = text.lastIndexOf("Application Crash Info ") + "Application Crash Info ".length();
        String time = text.substring(at, at + from.length());
        assertTrue(time, time.compareTo(from) >= 0 && time.compareTo(to) <= 0);
    }

    @Test
    public void withoutExternalStorageTheCrashGoesToPrivateFilesEvenWhenTheHookThrows() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With storage removed, the report goes to the app's private files and is read back as a
        // Properties file keyed by Stack Trace and VersionCode.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        CrashHandler.getInstance().init(app);
        // A hook that throws must not stop the report from being saved or the exception from being
        // passed on.
        CrashHandler.getInstance().setHandler(e -> { throw new IllegalArgumentException("hook failed"); });
        crashInThread(new IllegalStateException("no sd card"));

        Properties saved = new Properties();
        try (FileInputStream in = app.openFileInput(today() + ".crash")) {
            saved.load(in);
        }
        assertTrue(saved.getProperty("Stack Trace").contains("no sd card"));
        assertEquals("11", saved.getProperty("VersionCode"));
        // Exactly one exception reached the earlier handler despite the failing hook.
        assertEquals(1, passedOn.size());
    }

    @Test
    public void crashFilesOlderThanTwoDaysGoOnceThereAreMoreThanFive() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File folder = new File(Environment.getExternalStorageDirectory(), "Logs/" + app.getPackageName() + "/crash");
        folder.mkdirs();
        // 86,400,000 ms is one day, so this is yesterday's date in file-name form.
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86_400_000L));
        // Five files already exist, four far in the past and one from yesterday; the crash adds
        // today's as the sixth.
        for (String day : new String[] {"2020-01-01", "2020-01-02", "2020-01-03", "2020-01-04", yesterday}) {
            new File(folder, day + ".crash").createNewFile();
        }
        // The old files are in place before init and the crash, so the handler sees all five.
        CrashHandler.getInstance().init(app);
        crashInThread(new IllegalStateException("sixth"));

        String[] left = folder.list();
        java.util.Arrays.sort(left);
        // Only yesterday's and today's files remain, since the files older than two days were
        // deleted. Sorting the names puts them in date order.
        assertEquals(java.util.Arrays.asList(yesterday + ".crash", today() + ".crash"), java.util.Arrays.asList(left));
    }
}
