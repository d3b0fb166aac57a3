/*
 * Decides whether an installed package provides an input method by looking for any of its services
 * that are guarded by the BIND_INPUT_METHOD permission.
 */
package com.syviza.commons.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

public class IMEUtils {
	public static boolean isInputMethodApp(Context ctx, String pkgName)
			throws PackageManager.NameNotFoundException {
		// GET_SERVICES is needed for pi.services to be filled in; an unknown package throws
		// NameNotFoundException to the caller instead of returning false.
		PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkgName,
				PackageManager.GET_SERVICES);
		ServiceInfo services[] = pi.services;
		// A package that declares no services leaves this null, which ends in false.
		if (services != null) {
			for (int i = 0; i < services.length; i++) {
				ServiceInfo si = services[i];
				if (si.permission != null
						&& si.permission
								.equals("android.permission.BIND_INPUT_METHOD")) {
					return true;
				}
			}
		}
		return false;
	}
}
