/*
 * Catches uncaught exceptions process-wide and writes a crash report before the process ends. init
 * records the previous default handler and installs this singleton in its place. On a crash,
 * uncaughtException echoes the error to logcat in non-release builds and runs an optional
 * ICrashHandler hook. handleException then broadcasts the stack trace, fills the shared Properties
 * with a header and version data, and writes them to a per-day file. Control then passes to the
 * earlier handler, or, if there was none, the process sleeps and kills itself.
 */
package com.evrebex.maxhub.log;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Usage:
 *  CrashHandler.getInstance().init(context, packageName)
 *  if not set packageName, the current package name is used as default
 *  crash info is appended to one crash log file per day
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Cleanup starts only when the folder holds more than five .crash files, and even then it
     * deletes by age alone, so more than five can remain.
     */
    private static final int LOG_FILE_MAX_AMOUNT = 5;
    private static int sCrashCountLimit = 3;
    /**
     * Age limit in milliseconds: 2*24*60*60*1000 = 172,800,000, which is two days. Being an int,
     * any limit is capped at about 24.8 days.
     */
    private static int sCrashTimeLimit = 2 * 24 * 60 * 60 * 1000;

    /**
     * Broadcast action for crash reports; the extras carry the package name and the full stack
     * trace.
     */
    private final String ACTION_APP_CRASH = "com.syviza.action.other.APP_CRASH";
    private final String EXTRA_APP_CRASH_PACKAGE_NAME = "PACKAGE_NAME";
    private final String EXTRA_APP_CRASH_INFO = "crash_info";

    private static final String PROPERTY_VERSION_NAME = "VersionName";
    private static final String PROPERTY_VERSION_CODE = "VersionCode";
    private static final String PROPERTY_STACK_TRACE = "Stack Trace";
    private static final String PROPERTY_CRASH_HEADER = "crash_header";

    /**
     * Daily file names use this pattern, so every crash on the same day lands in one
     * yyyy-MM-dd.crash file.
     */
    private static final SimpleDateFormat CRASH_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat CRASH_HEADER_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // %s takes the crash time.
    private static final String CRASH_INFO_HEADER = "\n\n==============================Application Crash Info %s==============================\n\n";

    private static CrashHandler sInstance;
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private ICrashHandler mCrashHandler;
    private Context mContext;
    private String mPackageName;
    private Properties mDeviceCrashProperties = new Properties();

    private static final String CRASH_DEFAULT_APP_FOLDER = "default";
    private static final String CRASH_FOLDER = "crash";
    private static final String CRASH_ROOT_FOLDER = "Logs";
    private static final String CRASH_REPORTER_EXTENSION = ".crash";


    private static final int SLEEP_INTERVAL = 3000;
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    private static final String DETAIL_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private boolean mBuildDebugSwitch;

    private CrashHandler() {
        mBuildDebugSwitch = isDebug();
    }

    public static CrashHandler getInstance() {

        if (sInstance == null) {
            sInstance = new CrashHandler();
        }

        return sInstance;
    }

    public static void setCrashTimeLimit(int timeLimit) {
        sCrashTimeLimit = timeLimit;
    }

    public static void setCrashCountLimit(int countLimit) {
        sCrashCountLimit = countLimit;
    }

    public void init(Context context) {

        mContext = context;
        // The previous handler must be read before this one is installed; otherwise it would be
        // this handler itself, and uncaughtException would call itself without end. For the same
        // reason, init should run only once.
        mPackageName = ActivityThread.currentPackageName();
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }


    public void init(Context context, String packageName) {
        // The explicit name replaces the one init found and changes only the crash folder; a null
        // or empty name falls back to the default folder.
        init(context);
        mPackageName = packageName;
    }


    public void setHandler(ICrashHandler crashHandler) {
        mCrashHandler = crashHandler;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {

        // Echoed to logcat under the thread's name only when the build is not a release build.
        if (t != null && e != null && mBuildDebugSwitch) {
            Log.e(t.getName(), null, e);
        }

        // The hook runs first. An Exception it throws is logged, and the finally block still saves
        // the report and ends the process.
        try {
            if (mCrashHandler != null){
                mCrashHandler.onHandle(e);
            }
        } catch (Exception ex) {
            NLog.e(ex);
        } finally {

            handleException(e);
            // Without an earlier handler, the thread sleeps three seconds, then kills its own
            // process and exits with -1.
            if (mDefaultHandler != null) {
                mDefaultHandler.uncaughtException(t, e);
            } else {

                try {
                    Thread.sleep(SLEEP_INTERVAL);
                } catch (InterruptedException ex) {
                    NLog.e(ex);
                }

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(-1);
            }
        }
    }


    private boolean handleException(Throwable ex) {

        // Without a throwable, or without a context from init, nothing is reported and false is
        // returned.
        if (ex == null || mContext == null) {
            return false;
        }

        sendBroadcastToRemote(ex);
        // Device data must be collected before saving, because the file is written from this same
        // Properties map.
        collectCrashDeviceInfo(mContext);
        saveCrashInfoToFile(ex);

        return true;
    }

    private void collectCrashDeviceInfo(Context context) {

        try {
            PackageManager packageManager = context.getPackageManager();
            // Versions come from the context's own package, not from mPackageName. If the lookup
            // throws, the report can lack its header and version entries.
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);

            if (packageInfo != null) {

                mDeviceCrashProperties.put(PROPERTY_CRASH_HEADER, String.format(CRASH_INFO_HEADER, CRASH_HEADER_DATE_FORMAT.format(new Date())));
                // A missing versionName is recorded as "not set"; versionCode is turned into its
                // decimal string.
                mDeviceCrashProperties.put(PROPERTY_VERSION_NAME, packageInfo.versionName == null ? "not set" : packageInfo.versionName);
                mDeviceCrashProperties.put(PROPERTY_VERSION_CODE, "" + packageInfo.versionCode);
            }

        } catch (Exception e) {
            NLog.e(e);
        }
    }


    private void saveCrashInfoToFile(Throwable e) {

        FileOutputStream outputStream = null;
        FileWriter logWriter = null;
        String stackTrace = getThrowableResult(e);
        // The trace starts two lines below its label, because writeLog prints each name and value
        // on one line.
        mDeviceCrashProperties.put(PROPERTY_STACK_TRACE, "\n\n" + stackTrace);

        try {
            File crashLogger = null;
            String crashFolder;
            String crashFile;
            // With package app.demo, the external report path is
            // Logs/app.demo/crash/<yyyy-MM-dd>.crash under the storage root; a null or empty name
            // uses Logs/default/crash instead.
            crashFolder = TextUtils.isEmpty(mPackageName)
                    ? CRASH_ROOT_FOLDER + File.separator + CRASH_DEFAULT_APP_FOLDER + File.separator + CRASH_FOLDER
                    : CRASH_ROOT_FOLDER + File.separator + mPackageName + File.separator + CRASH_FOLDER;
            crashFile = CRASH_DATE_FORMAT.format(new Date()) + CRASH_REPORTER_EXTENSION;

            String state = Environment.getExternalStorageState();
            boolean isMount = Environment.MEDIA_MOUNTED.equals(state);

            // Use external storage when mounted, otherwise the app's private files
            if (isMount) {

                File folder = new File(Environment.getExternalStorageDirectory(), crashFolder);
                folder.mkdirs();
                crashLogger = new File(folder, crashFile);
                // Opened in append mode, so each crash of the day is added to the same file.
                logWriter = new FileWriter(crashLogger, true);
                writeLog(logWriter, mDeviceCrashProperties);
                logWriter.flush();
                logWriter.close();
                // Cleanup runs only after a successful write to external storage.
                cleanUselessFile(crashLogger.getAbsolutePath());

            } else {

                // MODE_PRIVATE replaces the file, so in app storage a day's file keeps only the
                // last crash, written in Properties key=value format.
                outputStream = mContext.openFileOutput(crashFile, Context.MODE_PRIVATE);
                mDeviceCrashProperties.store(outputStream, String.format(CRASH_INFO_HEADER, CRASH_HEADER_DATE_FORMAT.format(new Date())));
                outputStream.flush();
            }

        } catch (Exception ex) {
            NLog.e(ex);
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }

    }


    private void sendBroadcastToRemote(Throwable e) {

        try {

            // Sent with no target package; any failure is logged, so saving still follows.
            String stackTrace = getThrowableResult(e);
            Intent intent = new Intent(ACTION_APP_CRASH);
            intent.putExtra(EXTRA_APP_CRASH_PACKAGE_NAME, mContext.getPackageName());
            intent.putExtra(EXTRA_APP_CRASH_INFO, stackTrace);
            mContext.sendBroadcast(intent);
        } catch (Exception ex) {
            NLog.e(ex);
        }
    }

    private void writeLog(FileWriter writer, Properties properties) throws IOException {
        // The header value comes first, without a label; the other keys follow in whatever order
        // Properties yields.
        writer.append(properties.getProperty(PROPERTY_CRASH_HEADER, "") + "\n");
        for (Enumeration<?> e = properties.propertyNames(); e.hasMoreElements(); ) {
            String name = (String) e.nextElement();
            String value = (String) properties.get(name);
            if (!PROPERTY_CRASH_HEADER.equals(name)) {
                writer.append(name + " : ");
                writer.append(value + "\n");
            }
        }
    }


    private void cleanUselessFile(String filePath) {

        File savedFile = new File(filePath);
        // The filter keeps any name containing .crash anywhere, not only as a suffix.
        File[] files = new File(savedFile.getParent()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {

                if (name.contains(CRASH_REPORTER_EXTENSION)) {
                    return true;
                }

                return false;
            }
        });

        if (files == null) {
            return;
        }

        if (files.length <= LOG_FILE_MAX_AMOUNT) {
            return;
        }

        try {
            // Formatting and then parsing today's date drops the time of day, giving local
            // midnight as the reference.
            long currentDate = CRASH_DATE_FORMAT.parse(CRASH_DATE_FORMAT.format(new Date())).getTime();

            for (File file : files) {

                String fileName = file.getName();
                // Strips the six-character extension. A name that does not parse throws, which
                // ends the loop and leaves later files unchecked.
                String date = fileName.substring(0, fileName.length() - CRASH_REPORTER_EXTENSION.length());
                long saveDate = CRASH_DATE_FORMAT.parse(date).getTime();

                // With the two-day default, a file from three days back is 259,200,000 ms old and
                // is deleted; one from exactly two days back equals the limit and is kept.
                if (currentDate - saveDate > sCrashTimeLimit) {
                        file.delete();
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    private String getThrowableResult(Throwable ex) {

        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);

        // printStackTrace already prints the whole "Caused by" chain.
        ex.printStackTrace(printWriter);

        printWriter.close();
        return stringWriter.toString();
    }




    private boolean isDebug(){
        boolean debug = false;
        try {

            // Reads the static BUILD_TYPE of the app's BuildConfig by reflection. Any failure,
            // such as a missing class, leaves debug false, so the logcat echo stays off.
            Class clazz = Class.forName(ActivityThread.currentPackageName() + ".BuildConfig");
            Field buildType = clazz.getField("BUILD_TYPE");
            buildType.setAccessible(true);
            debug = !"release".equals((String) buildType.get(clazz));
        } catch (Throwable ignored) {
        }

        return debug;
    }


    /**
     * Hook run on the crashing thread before the report is saved; any Exception it throws is
     * logged, not rethrown.
     */
    public interface ICrashHandler {

        void onHandle(Throwable e);
    }
}
