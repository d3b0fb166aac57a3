/*
 * Static helpers that read the local Android device's OS name, SDK level, CPU ABI and a display
 * name. The name comes from a file on external storage on devices whose brand property has one of
 * two values, otherwise from the Bluetooth adapter, with the build model as the fallback when a
 * null name results.
 */
package com.evrebex.maxhub.crcp.info;

import android.bluetooth.BluetoothAdapter;
import android.os.SystemProperties;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class DeviceInfoProvider {

    private static final String TAG = "DeviceInfoGetter";

    public static String getOsVersion() {
        return String.valueOf(android.os.Build.VERSION.SDK_INT);
    }

    public static String getArch() {
        return android.os.Build.CPU_ABI;
    }

    public static String getDeviceName() {
        Log.i(TAG, "brand: " + SystemProperties.get("ro.cvte.brand"));

        // Stays empty if there is no Bluetooth adapter, so that case returns "" rather than the
        // model.
        String userName = "";

        // Both lookups default to "", so a missing property never matches either brand.
        if (SystemProperties.get("ro.cvte.brand", "").equals("syviza") || SystemProperties.get("ro.cvte.brand", "").equals("maxhub")) {
            try (BufferedReader reader = new BufferedReader(new FileReader(new File("/sdcard/.mindlinker/device.name")))) {
                // Only the first line is used; an empty file makes readLine return null, so the
                // result falls back to the model.
                userName = reader.readLine();
            } catch (Exception e) {
                Log.e(TAG, "Fail to getUserName from /sdcard/.mindlinker/device.name");
                // Any read failure, such as a missing file, also leads to the model.
                userName = null;
            }
        } else {
            BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
            if (btAdapter != null) {
                // A null name from the adapter likewise falls back to the model.
                userName = btAdapter.getName();
            }
        }

        Log.i(TAG, "getUserName: " + userName);

        if (userName == null) {
            return android.os.Build.MODEL;
        }

        return userName;
    }

    public static String getUserName() {
        // Same value as getDeviceName; no separate user name is read.
        return getDeviceName();
    }

    public static String getOsName() {
        return "Android";
    }
}
