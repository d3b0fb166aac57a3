package com.evrebex.maxhub.screensharesdk.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;

/**
 * Name and size of a file behind a content or file uri.
 */
public final class UriUtil {

    private static final String TAG = "UriUtil";

    private UriUtil() {
    }

    /**
     * The file's display name: the provider's {@link OpenableColumns#DISPLAY_NAME}, else the
     * uri's last path segment.
     *
     * @return the name, or null when the uri has none
     */
    public static String getFileName(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (context != null && ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) {
                        String name = cursor.getString(index);
                        if (!TextUtils.isEmpty(name)) {
                            return name;
                        }
                    }
                }
            } catch (RuntimeException e) {
                RLog.w(TAG, "getFileName query " + uri + " failed: " + e);
            }
        }
        return uri.getLastPathSegment();
    }

    /**
     * The file's size in bytes: the provider's {@link OpenableColumns#SIZE} for the given
     * selection, else the length of a file uri's file, else the length of the opened file
     * descriptor.
     *
     * @return the size, or 0 when it cannot be told
     */
    public static long getUriSize(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (context == null || uri == null) {
            return 0;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            String path = uri.getPath();
            return path == null ? 0 : new File(path).length();
        }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.SIZE},
                selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (index >= 0 && !cursor.isNull(index)) {
                    return cursor.getLong(index);
                }
            }
        } catch (RuntimeException e) {
            RLog.w(TAG, "getUriSize query " + uri + " failed: " + e);
        }
        try (AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null && descriptor.getLength() != AssetFileDescriptor.UNKNOWN_LENGTH) {
                return descriptor.getLength();
            }
        } catch (Exception e) {
            RLog.w(TAG, "getUriSize open " + uri + " failed: " + e);
        }
        return 0;
    }
}
