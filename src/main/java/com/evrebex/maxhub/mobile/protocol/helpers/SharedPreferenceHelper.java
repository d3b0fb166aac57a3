package com.evrebex.maxhub.mobile.protocol.helpers;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the protocol's own values across launches in one private preferences file.
 */
public class SharedPreferenceHelper {

    private static final String PREFERENCES_NAME = "mobile_protocol";
    private static final String KEY_UUID = "uuid";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The id this device names itself with to Crcp, or null before saveUUID was first called.
     */
    public static String getUUID(Context context) {
        return getPreferences(context).getString(KEY_UUID, null);
    }

    public static void saveUUID(Context context, String uuid) {
        getPreferences(context).edit().putString(KEY_UUID, uuid).apply();
    }
}
