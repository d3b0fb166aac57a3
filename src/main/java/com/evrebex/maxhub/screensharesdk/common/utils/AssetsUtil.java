package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads files from the app's assets.
 */
public final class AssetsUtil {

    private static final String TAG = "AssetsUtil";

    private AssetsUtil() {
    }

    /**
     * Reads the asset as UTF-8 text with leading and trailing white space removed.
     *
     * @param fileName the asset's path inside the assets folder, e.g. "version"
     * @return the text, or "" when there is no context or no such asset
     */
    public static String getString(Context context, String fileName) {
        if (context == null || fileName == null) {
            return "";
        }
        try (InputStream in = context.getAssets().open(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            RLog.e(TAG, "read asset " + fileName + " failed: " + e);
            return "";
        }
    }
}
