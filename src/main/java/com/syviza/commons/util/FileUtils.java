package com.syviza.commons.util;

import java.io.File;

/**
 * Folder helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Makes the folder, with its missing parents, unless it is there.
	 *
	 * @param folderPath the folder's path
	 * @return true when the path is a folder afterwards
	 */
	public static boolean ensureFolderExistence(String folderPath) {
		if (folderPath == null || folderPath.length() == 0) {
			return false;
		}
		File folder = new File(folderPath);
		return folder.isDirectory() || folder.mkdirs() || folder.isDirectory();
	}
}
