/*
 * Stand-in for the outside library's PackageUtil: the version code of an installed package, -1
 * when it is not installed.
 */
package com.mimeren.browser.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtil {
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
