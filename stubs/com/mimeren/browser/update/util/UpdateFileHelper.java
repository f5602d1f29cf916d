/*
 * Stand-in for the outside update library's UpdateFileHelper: the name of a downloaded update file,
 * prefix_package_versionName_versionCode (the caller adds the suffix).
 */
package com.mimeren.browser.update.util;

public class UpdateFileHelper {
    public static String getUpdateAPKName(String prefix, String packageName, String versionName,
            int versionCode) {
        return prefix + "_" + packageName + "_" + versionName + "_" + versionCode;
    }
}
