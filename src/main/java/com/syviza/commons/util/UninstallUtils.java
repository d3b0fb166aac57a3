/*
 * Uninstalls an app by package name, either with a silent pm uninstall shell command or through
 * the system uninstall screen. uninstall takes the silent route when this app is a system
 * application or ShellUtils reports root, and otherwise fires an ACTION_DELETE intent. Both routes
 * report through the int codes defined below, but the intent route can only detect an empty
 * package name. The silent route quotes the package name for the shell and reads success or
 * permission failure from the command's output text.
 */
package com.syviza.commons.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 卸载工具类
 *
 * <ul>
 * <strong>卸载应用程序</strong>
 * <li>{@link UninstallUtils#uninstall(Context, String)}</li>
 * <li>{@link UninstallUtils#uninstallNormal(Context, String)}</li>
 * <li>{@link UninstallUtils#uninstallSilent(Context, String)}</li>
 * <li>{@link UninstallUtils#uninstallSilent(Context, String, boolean)}</li>
 * </ul>
 */
public class UninstallUtils{

	/**
     * 卸载一个apk
     * <p>
     * 如果当前应用为系统程序或手机已ROOT，则静默卸载，否则弹出窗口询问
     * android.content.ActivityNotFoundException
     * @param context
     * @param packageName 包名
     * @return	1代表成功，其它失败<br>
     * -1代表内部错误<br>
     * -3代表packageName为空<br>
     * -4代表权限禁止<br>
     */
    public static final int uninstall(Context context, final String packageName){
        // 系统应用或者手机ROOT，则静默卸载
        if(PackageUtils.isSystemApplication(context, context.getPackageName()) || ShellUtils.checkRootPermission()){
            // Silent results pass straight through, so this path can return 1, -1, -3 or -4.
            return uninstallSilent(context, packageName);
        }
        // 否则通过意图进行卸载
        if(uninstallNormal(context, packageName)){
            // uninstallNormal returns true once the uninstall screen is started, so 1 here means
            // the request was shown, not that the app was removed.
            return DELETE_SUCCEEDED;
        }else{
            // uninstallNormal fails only for a null or empty name, which maps to -3.
            return DELETE_FAILED_INVALID_PACKAGE;
        }
    }

    /**
     * 卸载成功
     */
    public static final int DELETE_SUCCEEDED = 1;
    /**
     * 卸载失败(手机权限受限)
     */
    public static final int DELETE_FAILED_DEVICE_POLICY_MANAGER = -2;
    /**
     * 卸载失败(内部错误)
     */
    public static final int DELETE_FAILED_INTERNAL_ERROR = -1;
    /**
     * 卸载失败(包名为空或不合法)
     */
    public static final int DELETE_FAILED_INVALID_PACKAGE = -3;
    /**
     * 卸载失败(权限禁止)
     */
    public static final int DELETE_FAILED_PERMISSION_DENIED = -4;

    /**
     * 通过Inent进行卸载操作
     * @param context
     * @param packageName
     * @return
     */
    public static boolean uninstallNormal(Context context, String packageName){
        boolean result = true;
        if(null == packageName || packageName.length() == 0){
            result = false;
        }else{
            // Builds a URI such as package:com.example.app, which ACTION_DELETE uses to pick the
            // app.
            Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse(new StringBuilder(32).append("package:").append(packageName).toString()));
            // Android requires this flag when starting an activity from a context that is not an
            // Activity, such as an application context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
        return result;
    }

    /**
     * 静默卸载(需要系统应用或手机ROOT)，保留数据和缓存
     * @param context
     * @param packageName
     * @return 1代表卸载成功，-1代表内部错误，-3代表packageName为空，-4代表权限禁止<br>
     */
    public static int uninstallSilent(Context context, String packageName){
        return uninstallSilent(context, packageName, true);
    }

    /**
     * 静默卸载
     * @param context
     * @param packageName
     * @param isKeepData 是否需要保留数据和缓存
     * @return 1代表卸载成功，-1代表内部错误，-3代表packageName为空，-4代表权限禁止<br>
     */
    public static int uninstallSilent(Context context, String packageName, boolean isKeepData){
        if(null == packageName || packageName.length() == 0){
            return DELETE_FAILED_INVALID_PACKAGE;
        }
        // 包名用单引号括起，防止被shell解释
        StringBuilder command = new StringBuilder().append("LD_LIBRARY_PATH=/vendor/lib:/system/lib pm uninstall")
                .append(isKeepData ? " -k " : " ")
                .append("'").append(packageName.replace("'", "'\\''")).append("'");
		// For a name a'b the command ends in -k 'a'\''b': each inner quote closes the quoting,
		// adds an escaped quote and reopens it. The second argument is true exactly when this app
		// is not a system application.
		ShellUtils.CommandResult commandResult = ShellUtils.executeCommand(command.toString(),
				!PackageUtils.isSystemApplication(context, context.getPackageName()), true);
		// Success is detected from standard output containing Success or success; a null
		// successMsg falls through to the error checks.
		if(commandResult.successMsg != null && (commandResult.successMsg.contains("Success") || commandResult.successMsg.contains("success"))){
			return DELETE_SUCCEEDED;
		}else if(commandResult.errorMsg != null && commandResult.errorMsg.contains("Permission denied")){
			return DELETE_FAILED_PERMISSION_DENIED;
		}
        // Anything else, including no output at all, is reported as an internal error.
        return DELETE_FAILED_INTERNAL_ERROR;
    }

}
