package com.evrebex.maxhub.screensharesdk.common.utils;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * File helpers on paths. A null or empty path is never a file and makes every method return
 * false.
 */
public final class FileUtils {

    private static final String TAG = "FileUtils";

    private FileUtils() {
    }

    /**
     * Makes the folder, with its missing parents, unless it is there.
     *
     * @return true when the path is a folder afterwards
     */
    public static boolean createOrExistsDir(String dirPath) {
        File dir = toFile(dirPath);
        if (dir == null) {
            return false;
        }
        return dir.exists() ? dir.isDirectory() : dir.mkdirs();
    }

    /**
     * Makes an empty file, with its missing parent folders, unless it is there.
     *
     * @return true when the path is a file afterwards
     */
    public static boolean createOrExistsFile(String filePath) {
        File file = toFile(filePath);
        if (file == null) {
            return false;
        }
        if (file.exists()) {
            return file.isFile();
        }
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !createOrExistsDir(parent.getPath())) {
            return false;
        }
        try {
            return file.createNewFile() || file.isFile();
        } catch (IOException e) {
            RLog.e(TAG, "createOrExistsFile " + filePath + " failed", e);
            return false;
        }
    }

    /**
     * @return true when a file or folder is at the path
     */
    public static boolean isFileExists(String filePath) {
        File file = toFile(filePath);
        return file != null && file.exists();
    }

    /**
     * Deletes everything inside the folder and keeps the folder.
     *
     * @return true when the folder is empty afterwards; true also when there is no folder there
     */
    public static boolean deleteAllInDir(String dirPath) {
        File dir = toFile(dirPath);
        if (dir == null) {
            return false;
        }
        if (!dir.exists()) {
            return true;
        }
        if (!dir.isDirectory()) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        boolean allDeleted = true;
        for (File file : files) {
            allDeleted &= delete(file);
        }
        return allDeleted;
    }

    private static boolean delete(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    delete(child);
                }
            }
        }
        return file.delete();
    }

    private static File toFile(String path) {
        return TextUtils.isEmpty(path) ? null : new File(path);
    }
}
