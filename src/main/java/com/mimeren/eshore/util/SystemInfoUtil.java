/*
 * Reads the current app's version code from the package manager, falling back to 1 when its
 * package info cannot be found.
 */
package com.mimeren.eshore.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 获取系统信息的工具类
 */
public class SystemInfoUtil {

    private SystemInfoUtil() {
    }

    /**
     * 获取”当前程序所对应的版本号“
     * @param context 上下文环境
     * @return 对应版本号，如果无法获取到，则返回1
     */
    public static int getClientVersionCode(Context context) {
        PackageManager pkgManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // NameNotFoundException is swallowed, leaving packageInfo null and the result 1.
            packageInfo = pkgManager.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (PackageManager.NameNotFoundException e) {
        }
        int versionCode = 1;
        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }
        return versionCode;
    }

}
