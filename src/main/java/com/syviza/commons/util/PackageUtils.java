/*
 * Queries PackageManager and ActivityManager for facts about installed and running apps: whether a
 * package is installed, which process is in the foreground and its label, this app's version name,
 * a manifest meta-data value, and whether a package has the system flag. isPackageVisiable and
 * getTopAppName both build on getTopPackageName, and the Context overload of isSystemApplication
 * delegates to the PackageManager overload. Lookup failures are caught and turned into false, null
 * or an empty string rather than thrown.
 */
package com.syviza.commons.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;

import java.util.List;

public class PackageUtils {

	private static final String MYOU_KEY = "MENGYOU_APPKEY";

	private static final String TAG = "PackageUtils";

	/**
	 * Scans every installed package in turn; flags 0 is enough because only
	 * applicationInfo.packageName is compared.
	 */
	public static boolean isPackageExist(Context ctx, String packageName) {
		boolean result = false;
		List<PackageInfo> list = ctx.getPackageManager()
				.getInstalledPackages(0);
		for (PackageInfo info : list) {
			if (packageName.equals(info.applicationInfo.packageName)) {
				result = true;
				break;
			}
		}
		return result;
	}

	public static boolean isPackageVisiable(Context ctx, String pkgName) {
		// A null pkgName returns false before any process query, so the check matches only a
		// non-null name equal to the foreground process name.
		return (pkgName != null && pkgName.equals(getTopPackageName(ctx)));
	}

	public static String getPackageName(Context ctx) {
		return ctx.getPackageName();
	}

	/**
	 * Takes the processName of the first process in the list that reports IMPORTANCE_FOREGROUND,
	 * so when several are in the foreground, list order decides; the result is "" if none is
	 * found.
	 */
	public static String getTopPackageName(Context ctx) {
		String pkgName = "";
		ActivityManager activityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> appProcesses = activityManager
				.getRunningAppProcesses();
		for (RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				pkgName = appProcess.processName;
				break;
			}
		}
		return pkgName;
	}

	public static String getTopAppName(Context ctx) {
		// getTopPackageName returns a String it initialised to "", so the null check passes; a
		// name with no matching package throws NameNotFoundException, which is caught below and
		// leaves appName null.
		String appName = null;
		PackageManager pm = ctx.getPackageManager();
		String pkgName = getTopPackageName(ctx);
		try {
			if (pkgName != null) {
				ApplicationInfo aInfo = pm.getApplicationInfo(pkgName, 0);
				if (aInfo != null) {
					appName = pm.getApplicationLabel(aInfo).toString();
				}
			}
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return appName;
	}

	public static String getAppVersion(Context ctx) {
		// Stays "" when the lookup fails; versionName itself can be null if the manifest sets
		// none.
		String version = "";
		String packageName = ctx.getPackageName();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
		} catch (NameNotFoundException e) {
		}
		if (pkgInfo != null) {
			version = pkgInfo.versionName;
		}
		return version;
	}

	public static String getMyouAppKey(Context ctx) {
		String appKey = "";
		ApplicationInfo appInfo = null;
		PackageManager pkgMgr = ctx.getPackageManager();
		try {
			// GET_META_DATA is required, or metaData is not filled in.
			appInfo = pkgMgr.getApplicationInfo(getPackageName(ctx), PackageManager.GET_META_DATA);
		} catch (NameNotFoundException e) {
		}
		if (appInfo != null) {
			// There are three outcomes: "" if the lookup failed, null if there is no meta-data
			// bundle, and otherwise the value under MYOU_KEY, which Bundle.getString returns as
			// null when the key is absent.
			appKey = appInfo.metaData == null ? null : appInfo.metaData.getString(MYOU_KEY);
		}
		return appKey;
	}

	public static boolean isSystemApplication(Context context, String pkgName) {
		if (context == null) {
			return false;
		} else {
			return isSystemApplication(context.getPackageManager(), pkgName);
		}
	}

	public static boolean isSystemApplication(PackageManager packageManager,
			String pkgName) {
		// Null or empty input returns false without any lookup.
		if (packageManager == null || pkgName == null
				|| pkgName.length() == 0) {
			return false;
		}
		try {
			ApplicationInfo app = packageManager.getApplicationInfo(pkgName, 0);
			// FLAG_SYSTEM is bit 0 (value 1), so the masked value is 0 or 1 and "> 0" tests
			// whether the flag is set.
			return (app != null && (app.flags & ApplicationInfo.FLAG_SYSTEM) > 0);
		} catch (NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}

}
