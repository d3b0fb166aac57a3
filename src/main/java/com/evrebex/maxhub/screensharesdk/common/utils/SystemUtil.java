package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evrebex.maxhub.screensharesdk.ScreenShare;

/**
 * Facts about the phone and this app. The display methods measure the whole default display in
 * its current orientation (system bars included), through the SDK's context; without one they
 * fall back to the system resources' metrics.
 */
public final class SystemUtil {

    private SystemUtil() {
    }

    /**
     * The name the board shows for this phone: maker and model, e.g. "Samsung SM-G991B"; the model
     * alone when it already starts with the maker's name.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (TextUtils.isEmpty(model)) {
            return TextUtils.isEmpty(manufacturer) ? "Android" : capitalize(manufacturer);
        }
        if (TextUtils.isEmpty(manufacturer)
                || model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * @return the display's width in pixels in its current orientation
     */
    public static int getRealWidth() {
        return getRealMetrics().widthPixels;
    }

    /**
     * @return the display's height in pixels in its current orientation
     */
    public static int getRealHeight() {
        return getRealMetrics().heightPixels;
    }

    /**
     * @return the display's density in dots per inch
     */
    public static int getDeviceDpi() {
        return getRealMetrics().densityDpi;
    }

    /**
     * @return true when the app is installed as a system app (or an update of one)
     */
    public static boolean isSystemApp(Context context) {
        if (context == null) {
            return false;
        }
        ApplicationInfo info = context.getApplicationInfo();
        return info != null
                && (info.flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * @return the targetSdkVersion the app was built with; 0 without a context
     */
    public static int getAppTargetSdkVersion(Context context) {
        if (context == null || context.getApplicationInfo() == null) {
            return 0;
        }
        return context.getApplicationInfo().targetSdkVersion;
    }

    @SuppressWarnings("deprecation")
    private static DisplayMetrics getRealMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        Context context = ScreenShare.getInstance().getContext();
        WindowManager windowManager = context == null
                ? null : (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager == null ? null : windowManager.getDefaultDisplay();
        if (display != null) {
            display.getRealMetrics(metrics);
            return metrics;
        }
        metrics.setTo(Resources.getSystem().getDisplayMetrics());
        return metrics;
    }

    private static String capitalize(String text) {
        char first = text.charAt(0);
        return Character.isUpperCase(first) ? text : Character.toUpperCase(first) + text.substring(1);
    }
}
