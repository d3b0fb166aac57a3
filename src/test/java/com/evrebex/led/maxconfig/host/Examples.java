/*
 * Runs one named example against a helper library under Robolectric and reports what happens as
 * text lines through the given consumer. run picks the case by name, calls the helpers, then reads
 * back what they left behind: crash files and broadcasts for crash, archive entries and unpacked
 * text for zip, started activities and a shell result for uninstall, and return values and logcat
 * items for utils. Some cases first set shadowed state (storage state or stat figures) or build
 * files in a fresh temp directory. An unknown name throws IllegalArgumentException.
 */
package com.evrebex.led.maxconfig.host;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.evrebex.maxhub.common.Logger;
import com.evrebex.maxhub.log.AndroidLogStrategy;
import com.evrebex.maxhub.log.CrashHandler;
import com.syviza.commons.util.DateUtils;
import com.syviza.commons.util.IMEUtils;
import com.syviza.commons.util.LogUtils;
import com.syviza.commons.util.PackageUtils;
import com.syviza.commons.util.ShellUtils;
import com.syviza.commons.util.StorageUtils;
import com.syviza.commons.util.UninstallUtils;
import com.syviza.commons.util.UnitUtils;
import com.syviza.commons.util.ZipUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start's --example NAME: a few lines calling a helper library that has no caller in the app
 * (crash: CrashHandler; zip: ZipUtils; uninstall: UninstallUtils/ShellUtils; utils: the other helpers and loggers).
 */
final class Examples {
    private Examples() {
    }

    static void run(String name, Consumer<String> out) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A new temp directory is made on every call, though only the zip case writes into it.
        File work = Files.createTempDirectory("example").toFile();
        switch (name) {
            case "crash": {
                // Storage is marked mounted before the handler is installed, and the crash files
                // are later looked for under that same storage directory.
                ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
                // Set before CrashHandler.init so that, if CrashHandler hands the exception on to
                // the handler it replaced, this line is what gets printed.
                Thread.setDefaultUncaughtExceptionHandler((t, e) -> out.accept("passed on to the previous handler: " + e));
                CrashHandler.getInstance().init(app);
                Thread t = new Thread(() -> { throw new IllegalStateException("example crash"); }, "worker");
                t.start();
                // An uncaught exception is handled on the dying thread itself, so join waits until
                // that handling has finished before the directory is listed.
                t.join();
                File dir = new File(Environment.getExternalStorageDirectory(), "Logs/" + app.getPackageName() + "/crash");
                for (File f : dir.listFiles()) {
                    out.accept("crash file " + f + ":");
                    for (String line : Files.readAllLines(f.toPath())) out.accept("  " + line);
                }
                // Lists every broadcast the app has sent so far, not only those from the crash.
                for (Intent i : shadowOf(app).getBroadcastIntents()) {
                    out.accept("broadcast " + i.getAction() + " PACKAGE_NAME=" + i.getStringExtra("PACKAGE_NAME"));
                }
                break;
            }
            case "zip": {
                // Makes docs/a.txt beside docs/sub/b.txt, so the archive has to carry a nested
                // folder.
                File folder = new File(work, "docs/sub");
                folder.mkdirs();
                Files.write(new File(folder.getParentFile(), "a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));
                Files.write(new File(folder, "b.txt").toPath(), "world".getBytes(StandardCharsets.UTF_8));
                File zip = new File(work, "docs.zip");
                ZipUtils.zipFile(new File(work, "docs").getPath(), zip.getPath(), "example");
                try (ZipFile z = new ZipFile(zip)) {
                    // Opens the archive with java.util.zip to show its comment and entry names as
                    // stored.
                    out.accept("zipFile -> " + zip.getName() + " comment=" + z.getComment() + " entries="
                            + java.util.Collections.list(z.entries()));
                }
                File dest = new File(work, "out");
                ZipUtils.unzipFile(zip.getPath(), dest.getPath());
                // These paths keep docs as the first element, so an unpacked layout without it
                // makes read throw.
                out.accept("unzipFile -> docs/a.txt=" + read(new File(dest, "docs/a.txt")) + " docs/sub/b.txt=" + read(new File(dest, "docs/sub/b.txt")));
                break;
            }
            case "uninstall": {
                out.accept("checkRootPermission -> " + ShellUtils.checkRootPermission());
                out.accept("uninstall(com.example.old) -> " + UninstallUtils.uninstall(app, "com.example.old"));
                // Each poll takes one intent off the shadow's queue, so the second poll sees only
                // intents not already taken here.
                Intent asked = shadowOf(app).getNextStartedActivity();
                out.accept("started activity: " + (asked == null ? "none" : asked.getAction() + " " + asked.getData()));
                out.accept("uninstallNormal(com.example.old) -> " + UninstallUtils.uninstallNormal(app, "com.example.old"));
                asked = shadowOf(app).getNextStartedActivity();
                out.accept("started activity: " + (asked == null ? "none" : asked.getAction() + " " + asked.getData()));
                ShellUtils.CommandResult r = ShellUtils.executeCommand("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall -k 'com.example.old'", false, true);
                // String.valueOf turns a null errorMsg into the text null before trim.
                out.accept("shell: pm uninstall -> exit " + r.result + ", stderr " + String.valueOf(r.errorMsg).trim());
                break;
            }
            case "utils": {
                out.accept("DateUtils.getDateTime() -> " + DateUtils.getDateTime());
                out.accept("DateUtils.parseDateTime(\"2024-02-29\") -> " + DateUtils.parseDateTime("2024-02-29"));
                out.accept("DateUtils.getInterval(0, 0) -> " + DateUtils.getInterval(0, 0) + " ms to midnight");
                // 119,999 ms is one millisecond short of two minutes, so the printed value shows
                // how the helper rounds.
                out.accept("UnitUtils.convertMilliSecondToMinute(119999) -> " + UnitUtils.convertMilliSecondToMinute(119_999));
                // the phone's part: a 32 GiB card with 10 GiB free (4096-byte blocks)
                ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 8_388_608, 2_700_000, 2_621_440);
                // With those figures the total is 8,388,608 × 4096 = 34,359,738,368 bytes and the
                // available part 2,621,440 × 4096 = 10,737,418,240 bytes, which is 10,240 MB when
                // counted in MiB; the free count of 2,700,000 blocks is a separate figure.
                out.accept("StorageUtils.getSDTotalSize() -> " + StorageUtils.getSDTotalSize() + " bytes");
                out.accept("StorageUtils.getSDAvailableMbSize() -> " + StorageUtils.getSDAvailableMbSize() + " MB ("
                        + StorageUtils.getSDAvailableSize() + " bytes)");
                out.accept("PackageUtils.getAppVersion() -> " + PackageUtils.getAppVersion(app) + ", getMyouAppKey() -> "
                        + PackageUtils.getMyouAppKey(app));
                out.accept("IMEUtils.isInputMethodApp(this app) -> " + IMEUtils.isInputMethodApp(app, app.getPackageName()));
                // Clearing first keeps earlier lines with the same tag out of the listing below.
                ShadowLog.clear();
                LogUtils.i("example", "info line");
                LogUtils.d("example", "debug line");
                new AndroidLogStrategy().log(Log.WARN, "example", "through AndroidLogStrategy");
                // Only what reached android.util.Log under this tag appears, so a suppressed call
                // leaves one line fewer.
                for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("example")) {
                    out.accept("logcat " + item.type + " " + item.tag + ": " + item.msg);
                }
                out.accept("Logger.isFileSinkEnable() -> " + Logger.isFileSinkEnable());
                break;
            }
            default:
                throw new IllegalArgumentException("unknown example " + name + " (crash, zip, uninstall, utils)");
        }
    }

    /**
     * Reads the whole file and decodes it as UTF-8.
     */
    private static String read(File f) throws java.io.IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
