/*
 * Stand-in for the outside update library's UpdateManager: the base of DolphinUpdateManager. Keeps
 * the update folder and preferences, installs a downloaded package through the subclass's hooks,
 * and applies a downloaded increment (a bsdiff patch, with io.sigpipe:jbsdiff) to the installed
 * package before installing it; a failed apply drops the patch and reports it to the subclass.
 */
package com.mimeren.browser.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.service.BaseUpdateManager;
import com.mimeren.browser.update.service.IUpdateServiceClient;
import com.mimeren.browser.util.PreferenceHelper;
import com.cybelix.game.android.utils.Log;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public abstract class UpdateManager extends BaseUpdateManager {
    private static final String TAG = "UpdateManager";

    private static final String PREF_NAME = "update";
    private static final String PREF_HAS_UPDATE = "has_update";

    protected File mDirFile;

    public UpdateManager(IUpdateServiceClient client, IUpdateTracker tracker, Context context) {
        super(client, tracker, context);
        mDirFile = new File(context.getFilesDir(), "update");
        mDirFile.mkdirs();
    }

    protected SharedPreferences getSharedPreferences() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    protected void saveUpdate(boolean hasUpdate) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putBoolean(PREF_HAS_UPDATE, hasUpdate);
        PreferenceHelper.getInstance().save(editor);
    }

    protected boolean installUpdate(String remoteUrl, String localPath) {
        UpdateInfo info = getUpdateInfoFromUrl(remoteUrl);
        if (info == null) {
            return false;
        }
        install(info, localPath, info.isForceUpdate());
        return true;
    }

    protected void handleIncrementUpdate(final String remoteUrl, final String localPatchPath,
            String extrasJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File patchFile = new File(localPatchPath);
                String apkPath = localPatchPath.substring(0, localPatchPath.lastIndexOf('.')) + ".apk";
                File apkFile = new File(apkPath);
                try {
                    mTracker.beforeJavaApply();
                    byte[] old = Files.readAllBytes(new File(mContext.getApplicationInfo().sourceDir).toPath());
                    byte[] patch = Files.readAllBytes(patchFile.toPath());
                    OutputStream out = new FileOutputStream(apkFile);
                    try {
                        Patch.patch(old, patch, out);
                    } finally {
                        out.close();
                    }
                    mTracker.endJavaApply();
                    installApk(apkFile);
                } catch (Exception e) {
                    Log.w(TAG, "apply increment failed", e);
                    apkFile.delete();
                    patchFile.delete();
                    handleApplyFailed(remoteUrl);
                }
            }
        }, TAG).start();
    }

    protected abstract UpdateInfo getUpdateInfoFromUrl(String url);

    protected abstract void installApk(File file);

    protected abstract void install(UpdateInfo updateInfo, String updateFilePath, boolean installDirectly);

    public abstract void trackBrowserUpdateComplete(int lastVersion);

    protected abstract void handleApplyFailed(String updateFilePath);
}
