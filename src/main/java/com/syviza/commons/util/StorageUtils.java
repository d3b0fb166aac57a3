/*
 * Reports the total and available bytes of external storage, the data partition or any given path
 * by multiplying the StatFs block size by a block count, and converts byte counts to whole KB, MB,
 * GB or TB. Each call creates a new StatFs, so the figures reflect the filesystem at that moment.
 * getSDAvailableMbSize builds on getStorageAvailableSize, dividing its byte figure by BLOCK_SIZE
 * twice.
 */
package com.syviza.commons.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {
	/**
	 * Check if SD card is available.
	 * 
	 * @return true available,false unavailable.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isSDCardAvailable() {
		// Only MEDIA_MOUNTED counts, so a read-only mount is reported as unavailable.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	public static long getSDTotalSize() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long blockSize = statFs.getBlockSizeLong();
		long totalBlocks = statFs.getBlockCountLong();
		return blockSize * totalBlocks;
	}

	public static float getSDAvailableSize() {
		StatFs statFs = new StatFs(Environment.getExternalStorageDirectory()
				.getAbsolutePath());
		long blockSize = statFs.getBlockSizeLong();
		// Available blocks count only those usable by apps and exclude any reserved blocks, unlike
		// the free-block count.
		long availableBlocks = statFs.getAvailableBlocksLong();
		return blockSize * availableBlocks;
	}

	@SuppressWarnings("deprecation")
	public static float getSDAvailableMbSize() {
		// getStorageAvailableSize returns a float, so the division keeps fractions: 5,368,709,120
		// bytes / 1024 / 1024 gives 5120.0.
		return getStorageAvailableSize(Environment
				.getExternalStorageDirectory().getPath()) / BLOCK_SIZE / BLOCK_SIZE;
	}

	public static float getStorageTotalSize(String storagePath) {
		// StatFs throws IllegalArgumentException when storagePath cannot be statted.
		StatFs statFs = new StatFs(storagePath);
		long blockSize = statFs.getBlockSizeLong();
		long totalBlocks = statFs.getBlockCountLong();
		return blockSize * totalBlocks;
	}

	public static float getStorageAvailableSize(String storagePath) {
		StatFs statFs = new StatFs(storagePath);
		long blockSize = statFs.getBlockSizeLong();
		long availableBlocks = statFs.getAvailableBlocksLong();
		return blockSize * availableBlocks;
	}

	public static long getRomTotalSize() {
		// getDataDirectory is the internal data partition, not external storage.
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = statFs.getBlockSizeLong();
		long totalBlocks = statFs.getBlockCountLong();
		return blockSize * totalBlocks;
	}

	public static long getRomAvailableSize() {
		StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());
		long blockSize = statFs.getBlockSizeLong();
		long availableBlocks = statFs.getAvailableBlocksLong();
		return blockSize * availableBlocks;
	}

	/**
	 * Serves as the factor of 1024 between adjacent units, not as a filesystem block size.
	 */
	private static final long BLOCK_SIZE = 1024;

	/**
	 * 
	 * @param size
	 *            the original value of bytes type.The unit is bytes.
	 * @param sizeType
	 *            the type of size you want.The value only in KB,MB,GB,TB.
	 * @return the value of size type you want.
	 */
	public static long transformByteToSizeType(long size, SIZE_TYPE sizeType) {
		// Negative sizes are rejected with an unchecked exception that has no message.
		if (size < 0)
			throw new RuntimeException();
		long result = 0;
		switch (sizeType) {
		case KB:
			// Integer division truncates: 1,572,864 bytes gives 1536 KB but only 1 MB, and
			// anything under 1024 bytes gives 0 KB.
			result = size / BLOCK_SIZE;
			break;
		case MB:
			result = size / BLOCK_SIZE / BLOCK_SIZE;
			break;
		case GB:
			result = size / BLOCK_SIZE / BLOCK_SIZE / BLOCK_SIZE;
			break;
		case TB:
			result = size / BLOCK_SIZE / BLOCK_SIZE / BLOCK_SIZE / BLOCK_SIZE;
			break;
		// All four constants are handled above, so this is never reached; a null sizeType throws
		// NullPointerException at the switch.
		default:
			break;
		}
		return result;
	}

	public enum SIZE_TYPE {
		KB, MB, GB, TB;
	}

}
