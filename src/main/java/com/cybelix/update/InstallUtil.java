/*
 * Starts package installation in two ways. installApk sends an ACTION_VIEW intent with the
 * package-archive MIME type for an existing file. install(title, ...) opens InstallActivity, which
 * may prompt first and then calls back into install(Context, ...). Activities are started from the
 * application context with FLAG_ACTIVITY_NEW_TASK, which Android requires outside an activity.
 */
package com.cybelix.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cybelix.game.android.AppContext;

import java.io.File;

public class InstallUtil {
    
    public static void installApk(String filename) {
        if (!TextUtils.isEmpty(filename)) {
            File file = new File(filename);
            installApk(file);
        }
    }
    
    public static void installApk(File file) {
        if (file != null && file.exists()) {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(android.content.Intent.ACTION_VIEW);
            String type = "application/vnd.android.package-archive";
            intent.setDataAndType(Uri.fromFile(file), type);
            AppContext.getInstance().startActivity(intent);
        }
    }

    /**
     * The context and file name are only checked for being non-null and non-empty; the install
     * itself uses only the path.
     */
    public static void install(Context context, String path, String filename) {
        if (context != null && !TextUtils.isEmpty(path) && !TextUtils.isEmpty(filename)) {
            installApk(path);
        }
    }
    
    public static void install(String title, String filePath, boolean noDialog) {
        if (!TextUtils.isEmpty(filePath)) {
            install(title, filePath, null, noDialog);
        }
    }
    
    /**
     * Skips paths that end in a slash: for /sdcard/Download/ the last slash is at length - 1, so
     * pos + 1 equals the length and nothing starts.
     */
    public static void install(String title, String filePath, String extra, boolean noDialog) {
        if (!TextUtils.isEmpty(filePath)) {
            final int pos = filePath.lastIndexOf("/");
            if ((pos + 1) < filePath.length()) {
                AppContext.getInstance()
                        .startActivity(getInstallIntent(title,
                                filePath,
                                extra,
                                noDialog));
            }
        }
    }
    
    /**
     * Returns null for an empty path. The title goes into the EXTRA_MESSAGE extra, which
     * InstallActivity shows as the dialog text when it is non-empty.
     */
    public static Intent getInstallIntent(String title, String filePath, String extra, boolean noDialog) {
        Intent intent = null;
        if (!TextUtils.isEmpty(filePath)) {
            intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(AppContext.getInstance(), InstallActivity.class);
            intent.putExtra(InstallActivity.EXTRA_MESSAGE, title);
            intent.putExtra(InstallActivity.FILENAME, filePath);
            intent.putExtra(InstallActivity.NO_DIALOG, noDialog);
        }
        return intent;
    }
}
