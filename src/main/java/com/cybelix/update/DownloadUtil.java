/*
 * Downloads update packages in the background and hands the result to DolphinUpdateManager.
 * downloadUpdate records the URL in a shared in-progress list, builds a blocking progress dialog
 * for forced updates, and starts DownloadPackageTask. The task saves into the external Downloads
 * directory under a name from getUpdateApkName, going through a .tmp file. When it finishes, it
 * closes the dialog, drops the URL from the list and passes the file path on for installation or
 * patch handling. Helpers also derive a notification title from such a file name and report
 * whether external storage is mounted.
 */
package com.cybelix.update;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;

import com.mimeren.browser.update.model.UpdateInfo;
import com.mimeren.browser.update.util.UpdateFileHelper;
import com.cybelix.game.android.utils.IOUtilities;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.StorageUtil;
import com.cybelix.game.android.utils.StringUtils;
import com.cybelix.game.android.utils.NetworkUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DownloadUtil {
    /**
     * URLs of downloads in progress: added in downloadUpdate, removed in onPostExecute on the main
     * thread, and read by isDownloading. The list is a plain ArrayList with no synchronization.
     */
    private static List<String> mDownloadingList = new ArrayList<String>();

    /**
     * Takes the title, the version name and the version code; e.g. name 2.1 and code 42 give the
     * fixed title followed by :2.1(42).
     */
    private static final String UPDATE_NOTIFICATION_TITLE = "%s:%s(%d)";

    public static final String APK_FILE_SUFFIX = ".apk";
    public static final String INCREMENT_FILE_SUFFIX = ".patch";
    public static final String UPDATE_APK_PREFIX = "Update";

    /**
     * The base name comes from UpdateFileHelper with the Update prefix; patch downloads end in
     * .patch and full packages in .apk.
     */
    public static String getUpdateApkName(String packageName, String versionName, int versionCode, boolean isIncrement) {
        return UpdateFileHelper.getUpdateAPKName(UPDATE_APK_PREFIX, packageName, versionName, versionCode)
                + (isIncrement ? INCREMENT_FILE_SUFFIX : APK_FILE_SUFFIX);
    }

    public static String getUpdateApkName(UpdateInfo updateInfo) {
        return getUpdateApkName(updateInfo.getPackageName(), updateInfo.getVersionName(), updateInfo.getVersionCode(),
                updateInfo.isIncrement());
    }

    public static File getDownloadDir() {
        return new File(StorageUtil.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Splits the name, without its extension, on underscores, finds the first part containing
     * pname, and reads the next two parts as version name and code. E.g. pname com.x.app and
     * Update_com.x.app_2.1_42.apk give [Update, com.x.app, 2.1, 42], so i = 1, the name is 2.1 and
     * the code is 42. With empty input, no matching part, too few parts or a non-numeric code, the
     * file name is returned as given.
     */
    public static String getDownloadTitleFromFileName(String pname, String fileName) {
        // pname: package name
        // fileName: such as Update_<package>_<versionName>_<versionCode>.apk
        try {
            if (!TextUtils.isEmpty(pname) && !TextUtils.isEmpty(fileName)) {
                int pos = fileName.lastIndexOf('.');
                String[] elems = fileName.substring(0, pos).split("_");
                int i, length = elems.length;
                for (i = 0; i < length; i++) {
                    if (elems[i].contains(pname)) {
                        break;
                    }
                }
                if (i + 2 < length) {
                    String name = elems[i + 1];
                    String code = elems[i + 2];
                    int versionCode = Integer.valueOf(code);
                    fileName = getDownloadTitle(name, versionCode);
                }
            }
        } catch (NumberFormatException e) {
            // ignore
        }
        return fileName;
    }

    private static String getDownloadTitle(String versionName, int versionCode) {
        String title = "版本更新";
        return StringUtils.neutralFormat(UPDATE_NOTIFICATION_TITLE, title, versionName, versionCode);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED.
     */
    public static boolean checkSDCardIfExists() {
        return StorageUtil.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
    }

    public static boolean isDownloading(String url) {
        return mDownloadingList.contains(url);
    }

    /**
     * Does nothing when the update URL has no host. For forced updates it builds a spinner dialog
     * that can't be cancelled, which the task then shows; the URL is marked as downloading before
     * the task starts.
     */
    public static void downloadUpdate(Context context, UpdateInfo updateInfo) {
        Uri uri = Uri.parse(updateInfo.getUrl());
        String host = uri.getHost();
        if (!TextUtils.isEmpty(host)) {
            ProgressDialog progress = null;
            if (updateInfo.isForceUpdate()) {
                // mandatory update
                Resources res = context.getResources();
                String packageName = context.getPackageName();
                progress = new ProgressDialog(context);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setTitle("版本更新");
                progress.setIcon(res.getIdentifier("ic_launcher", "drawable", packageName));
                progress.setMessage("新版本正在加载...");
                progress.setCancelable(false);
                progress.setIndeterminate(false);
            }
            mDownloadingList.add(updateInfo.getUrl());
            DownloadPackageTask task = new DownloadPackageTask(updateInfo, progress);
            task.execute();
        }
    }

    public static final class DownloadPackageTask extends AsyncTask<Void, Integer, Boolean> implements
            NetworkUtil.ProgressListener {
        private final UpdateInfo mUpdateInfo;
        private final ProgressDialog mProgressDialog;
        private String mFileName;

        public DownloadPackageTask(UpdateInfo updateInfo, ProgressDialog progressDialog) {
            mUpdateInfo = updateInfo;
            mProgressDialog = progressDialog;
        }

        @Override
        protected void onPreExecute() {
            if (mProgressDialog != null) {
                mProgressDialog.show();
            }
        }

        private void setProgress(int progress, int max) {
            if (mProgressDialog != null) {
                // Multiplies in long so that large byte counts don't overflow int; e.g. 512 of
                // 2048 gives 25, and a max of 0 gives 0%.
                int percent = max > 0 ? (int) (progress * 100L / max) : 0;
                String toast = String.format("(%d%%)新版本加载中...", percent);
                mProgressDialog.setMessage(toast);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Values arrive from onProgressUpdated as (current, total) pairs, so index 1 is
            // present whenever index 0 is.
            if (values.length > 0) {
                int progress = values[0];
                int max = values[1];
                setProgress(progress, max);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String downloadUrl = mUpdateInfo.getUrl();
            String name = getUpdateApkName(mUpdateInfo);
            File file = new File(getDownloadDir(), name);
            mFileName = file.toString();
            File tmpFile = new File(file.toString() + ".tmp");
            Log.d("update", "Downloading %s to %s...", downloadUrl, file.toString());
            boolean success = NetworkUtil.downloadFile(downloadUrl, tmpFile.toString(), true, this);
            if (success) {
                try {
                    IOUtilities.copyFile(tmpFile, file);
                } catch (IOException e) {
                    success = false;
                    file.delete();
                    e.printStackTrace();
                }
                tmpFile.delete();
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            String url = mUpdateInfo.getUrl();
            mDownloadingList.remove(url);
            // Passes the URL, path and info on for both outcomes; the manager gets no success
            // flag.
            DolphinUpdateManager.getInstance().installOrHandleIncrement(url, mFileName, mUpdateInfo);
        }

        @Override
        public void onProgressUpdated(long curr, long total) {
            // Byte counts are narrowed to int for publishProgress, which delivers them to
            // onProgressUpdate on the main thread.
            publishProgress((int) curr, (int) total);
        }
    }

}
