/*
 * Queries and launches other installed apps by package name, using the package manager of
 * AppContext's shared context. The two check methods return false for an empty name or for a
 * package the manager does not know, and they log the failed lookup.
 */
package com.cybelix.game.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.cybelix.game.android.utils.Log;

public class AppUtil {

    private static final String TAG = "AppUtil";

    /**
     * is specified app installed on this phone
     * 
     * @param minVersionCode
     *        target_app_version_code or more
     *        , if less than 0, donot compare the version
     */
    public static boolean isTargetAppInstalled(String pkgName, int minVersionCode) {
        boolean result = false;

        if (!TextUtils.isEmpty(pkgName)) {
            Context context = AppContext.getInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo info = null;

            try {
                info = pm.getPackageInfo(pkgName, 0);
                // Compares versionCode with the minimum: an installed 12 against 10 gives true,
                // against 15 gives false, and a negative minimum is met by any non-negative code.
                result = info.versionCode >= minVersionCode;
            } catch (PackageManager.NameNotFoundException e) {

                Log.e(TAG, e);
            }
        }

        return result;
    }

    public static boolean isAppInstalled(String pkgName) {
        boolean result = false;

        if (!TextUtils.isEmpty(pkgName)) {
            Context context = AppContext.getInstance();
            PackageManager pm = context.getPackageManager();

            try {
                // Only the lookup's success matters; flags 0 ask for no extra package data.
                pm.getPackageInfo(pkgName, 0);

                result = true;
            } catch (PackageManager.NameNotFoundException e) {

                Log.e(TAG, e);
            }
        }

        return result;
    }

    /**
     * start the specified app when it is installed on your phone
     */
    public static void launchTargetApp(String pkgName) {
        if (TextUtils.isEmpty(pkgName))
            return;

        Context context = AppContext.getInstance();
        PackageManager pm = context.getPackageManager();
        Intent intent = null;

        try {
            // The launch intent is null when the package is absent or has no launcher activity;
            // any exception also leaves it null, so nothing starts.
            intent = pm.getLaunchIntentForPackage(pkgName);
        } catch (Exception e) {

        }

        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
