package com.evrebex.maxhub.screensharesdk.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Location state that joining a Wi-Fi network from the app needs.
 */
public final class GpsUtils {

    private GpsUtils() {
    }

    /**
     * Whether location is switched on: the location setting on Android 9 and later, the GPS or
     * network provider before.
     *
     * @return false without a context
     */
    public static boolean isOpen(Context context) {
        if (context == null) {
            return false;
        }
        LocationManager locationManager =
                (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Whether the app lacks the fine location permission.
     *
     * @return true when ACCESS_FINE_LOCATION is not granted, or without a context
     */
    public static boolean isLeakPermission(Context context) {
        if (context == null) {
            return true;
        }
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
    }
}
