/*
 * Stand-in for the outside update library's ApkUtil: the hash of an installed package that the
 * update check sends (md5 of the package file; "" when the package is not installed).
 */
package com.mimeren.browser.update.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;

public class ApkUtil {
    public static String apkSignFileMd5HashCode(String packageName, Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            String md5 = info.sourceDir == null ? null : SecurityUtil.md5(new File(info.sourceDir));
            return md5 == null ? "" : md5;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
