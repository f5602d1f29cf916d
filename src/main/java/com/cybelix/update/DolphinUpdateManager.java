/*
 * Drives self-updating on top of the shared update manager base class. It runs as a singleton that
 * init must create before getInstance is used. Update checks return through V9_2UpdateListener,
 * which shows a dialog or saves the browser update entry to a file and starts a download. The
 * download path depends on network type, storage and earlier patch failures. The entry is kept as
 * JSON text in a file under mDirFile, while file paths, extras and hash codes are kept in shared
 * preferences. If applying a patch fails, handleApplyFailed records the entry's hash.
 * autoDownloadUpdate later reads that hash and falls back to the full APK.
 */
package com.cybelix.update;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.mimeren.browser.update.IUpdateTracker;
import com.mimeren.browser.update.UpdateManager;
import com.mimeren.browser.update.model.BaseAppInfo;
import com.mimeren.browser.update.model.MergedInfo;
import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.service.BaseUpdateManager;
import com.mimeren.browser.update.service.IUpdateServiceClient;
import com.mimeren.browser.update.util.ApkUtil;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.NetworkUtil;
import com.mimeren.browser.util.PreferenceHelper;
import com.cybelix.game.android.utils.StorageUtil;
import com.mgeek.android.util.FileStoreUtil;
import com.cybelix.game.android.Configuration;
import com.cybelix.game.android.UIUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DolphinUpdateManager extends UpdateManager {
    private static final String TAG = "DolphinUpdateManager";

    private static final String PREF_UPDATE_FILE_PATH = "pref_update_file_path";

    private static final String BROWSER_UPDATE_FILE_NAME = "browser";

    /**
     * Hash of the update whose patch failed to apply; autoDownloadUpdate uses it to switch to the
     * full APK.
     */
    private static final String PREF_BROWSER_UPDATE_APPLY_ERROR_HASHCODE = "pref_browser_update_apply_error_hashcode";
    private static final String PREF_BROWSER_UPDATE_FILE_PATH = "pref_browser_update_file_path";
    private static final String PREF_BROWSER_UPDATE_EXTRAS = "pref_browser_update_extras";
    private static final String PREF_BROWSER_UPDATE_LATEST_HASHCODE = "pref_browser_update_lastest_hashcode";


    private static final int INITIAL_CAPACITY = 2;

    private static DolphinUpdateManager sInstance = null;

    /**
     * Bound to the looper of the thread that constructs the manager, so init must run on a thread
     * with a Looper; requireAutoUpdate posts to it.
     */
    private final Handler mHandler = new Handler();

    /**
     * Receives the results of the checks started by requireAutoUpdate.
     */
    private BaseUpdateManager.UpdateListener mUpdateListener = new V9_2UpdateListener();

    private DolphinUpdateManager(IUpdateServiceClient serviceClient,
            IUpdateTracker tracker, Context context) {
        super(serviceClient, tracker, context);
    }

    /**
     * Later calls are ignored once an instance exists, including their configuration.
     */
    public static void init(Context context, DolphinUpdateServiceConfiguration config) {
        if (null == sInstance) {
            IUpdateServiceClient serviceClient = new DolphinUpdateServiceClient(config);
            IUpdateTracker tracker = new DolphinUpdateTracker();
            // The client must be a DolphinUpdateServiceClient, because getAppInfos casts mClient
            // to read the channel ID.
            sInstance = new DolphinUpdateManager(serviceClient, tracker, context);
        }
    }

    /**
     * Returns null if init has not run, after logging an error.
     */
    public static DolphinUpdateManager getInstance() {
        if (sInstance == null) {
            Log.e("Call DolphinUpdateManager init() first");
            assert (false);
        }
        return sInstance;
    }

    public void saveDolphinUpdateFilePath(String filePath) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_UPDATE_FILE_PATH, filePath);
        PreferenceHelper.getInstance().save(editor);
    }

    public String getDolphinUpdateFilePath() {
        return getSharedPreferences().getString(PREF_UPDATE_FILE_PATH, null);
    }

    /**
     * Stores the entry as JSON text; getBrowserUpdateInfo parses it back with
     * DolphinUpdateInfo.fromJson.
     */
    public void saveBrowserUpdateDataToFile(String data) {
        FileStoreUtil.saveToFile(getBrowserUpdateFile(), data);
    }

    public UpdateInfo getBrowserUpdateInfo() {
        String data = getBrowserUpdateDataFromFile();
        return getUpdateInfo(data);
    }

    public String getBrowserUpdateFilePath() {
        return getSharedPreferences().getString(PREF_BROWSER_UPDATE_FILE_PATH, "");
    }

    public String getBrowserUpdateExtras() {
        return getSharedPreferences().getString(PREF_BROWSER_UPDATE_EXTRAS, "");
    }

    public void saveBrowserPathAndExtras(String path, String extra) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_BROWSER_UPDATE_FILE_PATH, path);
        editor.putString(PREF_BROWSER_UPDATE_EXTRAS, extra);
        PreferenceHelper.getInstance().save(editor);
    }

    public String getBrowserLatestHashCode() {
        return getSharedPreferences().getString(PREF_BROWSER_UPDATE_LATEST_HASHCODE, "");
    }

    public void saveBrowserLatestHashCode(String hashCode) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_BROWSER_UPDATE_LATEST_HASHCODE, hashCode);
        PreferenceHelper.getInstance().save(editor);
    }

    public String getBrowserApplyErrorHashCode() {
        return getSharedPreferences().getString(PREF_BROWSER_UPDATE_APPLY_ERROR_HASHCODE, "");
    }

    /**
     * Reports one entry, the running app, to the update service, with its package, channel,
     * version code, signature hash and the dolphin type.
     */
    @Override
    public List<BaseAppInfo> getAppInfos() {
        List<BaseAppInfo> infos = new ArrayList<BaseAppInfo>(INITIAL_CAPACITY);

        {
            BaseAppInfo appInfo = new BaseAppInfo();
            Configuration configuration = Configuration.getInstance();

            appInfo.setPackageName(configuration.getPackageName());

            // The same channel ID fills both channel fields.
            String channel = ((DolphinUpdateServiceClient) mClient).getConfiguration()
                    .getChannelId();
            appInfo.setChannelName(channel);
            appInfo.setApkChannelName(channel);

            appInfo.setVersionCodes(configuration.getVersionCode());
            // MD5 of the signing file of this package, used to match the installed build on the
            // server side.
            String hashcode = ApkUtil.apkSignFileMd5HashCode(
                    configuration.getPackageName(), mContext);
            appInfo.setHashCode(hashcode);

            appInfo.setType(DolphinUpdateInfo.TYPE_DOLPHIN);

            infos.add(appInfo);
        }

        return infos;
    }

    /**
     * A local path ending in .apk is installed if the file exists. If the base class's
     * installUpdate returns false, it falls back to InstallUtil with no title and no direct
     * install. Any other path is treated as a patch and passed with the entry's JSON as extras.
     * All exceptions are logged and swallowed.
     */
    public void installOrHandleIncrement(String remotePath, String localPath, UpdateInfo info) {
        try {
            String extras = info.toJson().toString();
            if (localPath.endsWith(".apk")) {
                File apkFile = new File(localPath);
                if (apkFile.exists()) {
                    if (!installUpdate(remotePath, localPath)) {
                        InstallUtil.install(null, localPath, false);
                    }
                }
            } else {
                if (!TextUtils.isEmpty(extras)) {
                    handleIncrementUpdate(remotePath, localPath, extras);
                }
            }
        } catch (Exception e) {
            Log.e("ifo", e.toString());
        }
    }

    /**
     * Installs or applies the file right away when it is already in the download directory.
     * Otherwise it starts a download when the file is absent, no download of that URL is running
     * and external storage exists. The passed entry may be changed in place.
     */
    public void autoDownloadUpdate(UpdateInfo updateInfo, String lastIncrementUpdateErrorHashCode) {
        if (null == updateInfo) {
            return;
        }

        String latestFileName = DownloadUtil
                .getUpdateApkName(updateInfo);
        File latestApkFile = new File(DownloadUtil.getDownloadDir(), latestFileName);
        if (latestApkFile.exists()) {
            installOrHandleIncrement(updateInfo.getUrl(), latestApkFile.getAbsolutePath(),
                    updateInfo);
        } else {
            // This patch already failed to apply (its hash matches the recorded error hash), so
            // the entry is turned into a full update. mUrl is replaced with the APK URL, and the
            // file name is recomputed for the new URL.
            if (updateInfo.isIncrement()
                    && TextUtils.equals(updateInfo.getHashCode(),
                            lastIncrementUpdateErrorHashCode)) {
                updateInfo.setIncrement(false);
                updateInfo.setUrl(updateInfo.getApkUrl());
                latestFileName = DownloadUtil.getUpdateApkName(updateInfo);
                latestApkFile = new File(DownloadUtil.getDownloadDir(), latestFileName);
            }

            if (!latestApkFile.exists()
                    && !DownloadUtil.isDownloading(updateInfo.getUrl())) {
                if (DownloadUtil.checkSDCardIfExists()) {
                    // The toast tells the user that an update was found and automatic download has
                    // started.
                    UIUtil.showToastSafe(mContext, "检测到版本更新，开始自动下载!");
                    DownloadUtil.downloadUpdate(mContext, updateInfo);
                } else {
                    // Null SDCard, do nothing.
                }
            }
        }
    }

    /**
     * Empty or missing data gives null, and malformed JSON also gives null after printing the
     * trace.
     */
    private UpdateInfo getUpdateInfo(String data) {
        UpdateInfo updateInfo = null;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject json = new JSONObject(data);
                updateInfo = DolphinUpdateInfo.fromJson(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return updateInfo;
    }

    private File getBrowserUpdateFile() {
        return new File(mDirFile, BROWSER_UPDATE_FILE_NAME);
    }

    /**
     * Returns the stored entry only if its download URL equals the given URL; otherwise it returns
     * null.
     */
    @Override
    protected UpdateInfo getUpdateInfoFromUrl(String url) {
        UpdateInfo updateInfo = getBrowserUpdateInfo();
        if (null != updateInfo) {
            if (!TextUtils.equals(url, updateInfo.getUrl())) {
                updateInfo = null;
            }
        }
        return updateInfo;
    }

    private void saveBrowserApplyErrorHashCode(String hashCode) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putString(PREF_BROWSER_UPDATE_APPLY_ERROR_HASHCODE, hashCode);
        PreferenceHelper.getInstance().save(editor);
    }

    /**
     * Removes both the stored entry file and the downloaded file at the saved path, then clears
     * the saved path and extras.
     */
    public void deleteBrowserUpdateFile() {
        deleteUpdateFile(getBrowserUpdateFile(), getBrowserUpdateFilePath());
        saveBrowserPathAndExtras("", "");
    }

    /**
     * Failed deletions are only logged. A missing file is skipped, including the empty path that
     * deleteBrowserUpdateFile clears.
     */
    private void deleteUpdateFile(File updateFile, String updateFilePath) {
        if (updateFile.exists()) {
            if (!updateFile.delete()) {
                Log.w(TAG, "delete file failed");
            }
        }

        File localFile = new File(updateFilePath);
        if (localFile.exists()) {
            if (!localFile.delete()) {
                Log.w(TAG, "delete file failed");
            }
        }
    }

    public String getBrowserUpdateDataFromFile() {
        return FileStoreUtil.loadFromFile(getBrowserUpdateFile());
    }

    /**
     * Checks after a 10-second delay (10 * 1000 ms) and skips the request if a check is already
     * running.
     */
    public void requireAutoUpdate() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                DolphinUpdateManager manager = DolphinUpdateManager.getInstance();
                if (!manager.isCheckingUpdate()) {
                    manager.requireUpdate(true, mUpdateListener);
                }
            }
        };
        mHandler.postDelayed(r, 10 * 1000);
    }

    @Override
    protected long getAutoUpdateInterval() {
        // 4 hours, which is 14,400,000 ms.
        return 4 * AlarmManager.INTERVAL_HOUR;
    }

    @Override
    protected void installApk(File file) {
        InstallUtil.installApk(file);
    }

    @Override
    protected void install(UpdateInfo updateInfo, String updateFilePath, boolean installDirectly) {
        // The prompt says the latest version has finished downloading and asks whether to update
        // now. The title and version name are joined without a separator: "Browser" and "9.2" give
        // "Browser9.2".
        String title = String.format("最新%s已下载完成，是否立即更新？", updateInfo.getTitle() + updateInfo.getVersionName());

        InstallUtil.install(title, updateFilePath, installDirectly);
    }

    @Override
    public void trackBrowserUpdateComplete(int lastVersion) {
    }

    /**
     * Records the failure only when the failed path equals the stored entry's URL. The recorded
     * hash then routes the next autoDownloadUpdate to the full APK.
     */
    @Override
    protected void handleApplyFailed(String updateFilePath) {
        // When the update failed to apply, set apply error hash code.
        UpdateInfo updateInfo = getBrowserUpdateInfo();
        if (null != updateInfo) {
            if (TextUtils.equals(updateFilePath, updateInfo.getUrl())) {
                saveBrowserApplyErrorHashCode(updateInfo.getHashCode());
            }
        }
    }

    private class V9_2UpdateListener implements BaseUpdateManager.UpdateListener {

        @Override
        public void onReceivedUpdate(List<UpdateInfo> infos, int type) {
            DolphinUpdateManager manager = DolphinUpdateManager
                    .getInstance();
            if (null == infos || infos.size() == 0) {
                manager.saveUpdate(false);
                return;
            }

            manager.saveUpdate(true);
            // Merges the received entries so that force status and the dialog cover them all
            // together.
            MergedInfo info = new MergedInfo(infos);

            if (info.isForceUpdate()) {
                Dialog dialog = new UpdateDialogBuilder(mContext, info).create();
                UIUtil.showDialogSafe(dialog);
            } else if (type == DolphinUpdateServiceClient.STATUS_OK) {
                if (StorageUtil.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    UpdateInfo updateInfo = manager.getBrowserUpdateInfo();
                    if (canStartDownload(mContext, updateInfo)) {
                        if (null != updateInfo) {
                            // Rewrites the stored file with the entry's own JSON before any auto
                            // download. An auto download can change the entry in place.
                            manager.saveBrowserUpdateDataToFile(updateInfo.toJson().toString());
                            if (updateInfo.isAuto()) {
                                manager.autoDownloadUpdate(updateInfo,
                                        manager.getBrowserApplyErrorHashCode());
                            }
                        }
                    } else {
                        // Show WIFI conditional update dialog
                        Dialog dialog = new UpdateDialogBuilder(mContext, info).create();
                        UIUtil.showDialogSafe(dialog);
                    }
                } else {
                    Log.e("no sdcard.");
                }
            }
        }

        @Override
        public void onPreUpdate() {
            // do nothing
        }

        /**
         * Wi-Fi always allows download. On other networks only a patch update qualifies, and its
         * size must be in bytes or at most 300 KB. For "256KB" the last digit is at index 2, so
         * the size is 256 and the unit is "kb", and the download is allowed. "2MB" gives the unit
         * "mb" and is refused. "1.5kb" fails to parse as an integer, so it ends in the catch and
         * is refused.
         */
        private boolean canStartDownload(Context context, UpdateInfo info) {
            boolean startDownload = false;
            if (NetworkUtil.isWifiConnected(context)) {
                // WIFI mode, keep the default strategy
                startDownload = true;
            } else {
                if (null != info && info.isIncrement()) {
                    try {
                        String incSize = info.getIncSize().toLowerCase();
                        int len = incSize.length();

                        // Scans from the end for the last digit to split the number from its unit
                        // suffix.
                        for (int i = len - 1; i >= 0; --i) {
                            if (Character.isDigit(incSize.charAt(i))) {
                                String extracted = incSize.substring(0, i + 1);
                                int size = Integer.valueOf(extracted);
                                String unit = incSize.substring(i + 1, incSize.length());
                                if (unit.equals("b") || (unit.equals("kb") && size <= 300)) {
                                    startDownload = true;
                                }
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            return startDownload;
        }
    }
}
