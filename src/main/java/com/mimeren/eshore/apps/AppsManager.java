/*
 * Keeps app_update_table in step with installed packages and with incoming lists of newer app
 * versions, through a process-wide singleton backed by AppDB. checkAppUpdateChange drives a sync:
 * each incoming BaseAppInfo is inserted by insertUpdateApp or merged by updateUpdateAppsIfNeeded,
 * then stored records missing from the list are refreshed or deleted by updateByPkgName. A row
 * counts as updatable when packageversion exceeds package_oldversion, the installed version code,
 * and differs from ignoreversion. Database change notices reach the weakly held UI listener only
 * after setListener registers the status listener with AppDB.
 */
package com.mimeren.eshore.apps;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.text.TextUtils;

import com.mimeren.eshore.database.AppDB;
import com.mimeren.eshore.database.DBColumns;
import com.mimeren.eshore.upload.AppInfo;
import com.mimeren.eshore.util.LogUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class AppsManager {

	/**
	 * database listener for ui
	 * */
	public interface IUpdateAppsListener {
		void onUpdate();
	}

	/**
	 * notified whether the update list check got any apps
	 * */
	public interface ICanGetBackupListener {
		void onSuccess();
		void onFail();
	}

	/**
	 * database holder
	 * */
	private AppDB mAppDB;
	/**
	 * Holds the application context taken in the constructor, so the long-lived singleton keeps no
	 * Activity alive.
	 */
	private Context mContext;

	private static final String TAG = AppsManager.class.getSimpleName();
	/**
	 * main ui Listener
	 * */
	private WeakReference<IUpdateAppsListener> mListener;
	/**
	 * backup ui listener
	 * */
	private ICanGetBackupListener mBackupListener = null;


	/**
	 * Built lazily by getInstance and kept for the life of the process.
	 */
	private static AppsManager sInstance;

	/**
	 * AppDB learns of this manager only here, so before the first call database changes notify
	 * nobody; each call replaces the weak reference and registers the same status listener again.
	 */
	public void setListener(IUpdateAppsListener listener) {
		mListener = new WeakReference<IUpdateAppsListener>(listener);
		mAppDB.addListener(mAppDBStatusListener);
	}

	private AppsManager(Context context) {
		mContext = context.getApplicationContext();
		mAppDB = AppDB.getInstance(mContext);
	}
	public void setBackupListener(ICanGetBackupListener l) {
		mBackupListener = l;
	}
	/**
	 * Clears the reference instead of dropping it, so later notices only log; mListener is first
	 * set by setListener, which must have run before this call. The AppDB registration stays in
	 * place.
	 */
	public void removeListener() {
		mListener.clear();
		mBackupListener = null;
	}
	/**
	 * Synchronized so concurrent first calls build a single instance; the context passed on later
	 * calls is ignored.
	 */
	public synchronized static AppsManager getInstance(Context context) {
		if (null == sInstance) {
			sInstance = new AppsManager(context);
		}
		return sInstance;
	}

	/**
	 * Returns every row, ordered by frequency and then download count, both descending; the caller
	 * owns the cursor and must close it.
	 */
	public Cursor getAllInstalledAppsCursor() {
		return mAppDB.query(
				"app_update_table",
				null, 
				null, 
				null, 
				null, 
				null, 
				"frequency DESC "
						+ " , " + "downloadcount"
						+ " DESC "); // the larger digit order higher
	}

	/**
	 * 获取列表，不包含忽略版本
	 */
	public List<BaseAppInfo> getAllInstalledAppsNotIgnored() {
		// Rows never ignored keep the default -1, which cancelIgnoreAppUpdate also stores.
		String strSelection = "ignoreversion<=0";
		// A null cursor gives an immutable empty list, and the cursor is closed even if parsing
		// throws.
		Cursor c = mAppDB.query("app_update_table", null, strSelection, null, null, null, null);
		if (null == c) {
			return Collections.emptyList();
		}
		try {
			return BaseAppInfo.parseList(c);
		} finally {
			c.close();
		}
	}
	
	/**
	 * Projects exactly name, id, downloadcount and packagename in that order, which
	 * getAllInstalledAppNames reads by index 0 to 3.
	 */
	public Cursor getAllInstalledNamesCursor() {
		return mAppDB.query(
				"app_update_table",
				new String[] { "name", "id", "downloadcount", "packagename" },
				"(packageversion > package_oldversion ) AND (packageversion!=ignoreversion)",
                null,
				null,
				null,
				"frequency DESC "
						+ " , " + "downloadcount"
						+ " DESC "); // the larger digit order higher
	}

	/**
	 * Counts the rows matched by getAllUpdateAppsCursor and closes the cursor before returning.
	 */
	public int getUpdateAppsCount() {
		Cursor cursor = null;
		try {
			cursor = getAllUpdateAppsCursor();
			return cursor.getCount();
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Lists every stored record in the same order as getAllInstalledAppsCursor;
	 * checkAppUpdateChange uses it to find records the server list no longer names.
	 */
	public List<BaseAppInfo> getAllInstalledAppInfos() {
		Cursor cursor = null;
		try {
			cursor = getAllInstalledAppsCursor();
			return BaseAppInfo.parseList(cursor);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns null, not an empty list, when no open cursor is obtained; a non-numeric
	 * downloadcount makes Long.parseLong throw NumberFormatException.
	 */
	public List<BaseAppInfo> getAllInstalledAppNames() {
		List<BaseAppInfo> list = new ArrayList<BaseAppInfo>();
		Cursor cursor = null;
		try {
			cursor = getAllInstalledNamesCursor();
			if (null == cursor || cursor.isClosed()) {
				return null;
			}
			while (cursor.moveToNext()) {
				BaseAppInfo info = new BaseAppInfo();
				info.setName(cursor.getString(0));
				info.setId(cursor.getString(1));
				info.setDownloadCount(Long.parseLong(cursor.getString(2)));
				info.setPackageName(cursor.getString(3));
				list.add(info);
			}
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
		return list;
	}

	public List<BaseAppInfo> getAllUpdateAppInfosToDownload() {
		String strSelection = "downloadstatus=?";
		// Selects only rows whose download has not started.
		String[] arrSelectionArgs = new String[] { String.valueOf(DBColumns.AppUpdateTable.STATUS_NOT_START) };
		Cursor cursor = null;
		try {
			cursor = mAppDB.query("app_update_table", null, strSelection, arrSelectionArgs, null, null, null);
			return BaseAppInfo.parseList(cursor);
		} finally {
			if (null != cursor) {
				cursor.close();
			}
		}
	}

	/**
	 * Returns -1 when appInfo is null or the package is neither installed nor force-shown;
	 * otherwise returns what AppDB.insert returns.
	 */
	public long insertUpdateApp(BaseAppInfo appInfo) {
		long result = -1L;
		if (null != appInfo) {
			PackageManager pm = mContext.getPackageManager();
			PackageInfo packageInfo = null;
			String hash = null;
			try {
				packageInfo = pm.getPackageInfo(appInfo.mPackageName, 0);
				hash = AppInfo.getApkHash(packageInfo.applicationInfo.sourceDir);
			} catch (PackageManager.NameNotFoundException e) {
			}
			boolean isForce = appInfo.isForceShow();
			// An uninstalled package is stored only when force-shown, so the server list alone
			// cannot add records for apps missing from the device.
			if (packageInfo == null && !isForce) {
				return -1L;
			}
			ContentValues values = appInfo.toContentValues();
			// Stores the installed version as the baseline: installed 5 with packageversion 7
			// makes the row updatable, since 7 > 5; a force-shown uninstalled app gets 1, so any
			// server version above 1 shows as an update.
			values.put("package_oldversion", packageInfo == null ? 1 : packageInfo.versionCode); // now version
			values.put("package_oldversionname", packageInfo == null ? "1.0.0" : packageInfo.versionName);
			if (!TextUtils.isEmpty(hash)) {
				values.put("hash", hash);
				LogUtil.d(TAG, "insertUpdateApp package: " + appInfo.mPackageName + "  hash: " + hash);
			}
			result = mAppDB.insert("app_update_table", values);
		}
		return result;
	}

	/**
	 * refresh the record of an installed package, or delete it when not installed
	 * @param strPkgName package of the record
	 * @return count of deleted rows, 0 when the record was refreshed
	 * */
	public int updateByPkgName(String strPkgName) {
		int result = 0;
		if (!TextUtils.isEmpty(strPkgName)) {
			PackageManager pMgr = mContext.getPackageManager();
			PackageInfo pInfo = null;
			try {
				pInfo = pMgr.getPackageInfo(strPkgName, 0);
				if (pInfo != null) {
					String strSelection = "packagename=?";
					String[] strArrSelectionArgs = new String[] { strPkgName };
					ContentValues cv = new ContentValues();
					cv.put("package_oldversion", pInfo.versionCode);
					cv.put("package_oldversionname", pInfo.versionName);
					cv.put("packageversion", pInfo.versionCode);
					cv.put("packageversionname", pInfo.versionName);
					mAppDB.update("app_update_table", cv, strSelection, strArrSelectionArgs);
					// Reports 0 after a refresh whatever number of rows the update touched.
					return result;
				}
			} catch (Exception e) {
			}
			// if we are here , then delete from db
			String strSelection = "packagename=?";
			// Reached when the package is not installed or any exception is thrown above,
			// including from the update, so such a record is deleted.
			String[] strArrSelectionArgs = new String[] { strPkgName };
			result = mAppDB.delete("app_update_table", strSelection, strArrSelectionArgs);
		}
		return result;
	}

	/**
	 * Returns the first matching row only, or null for an empty name or no match.
	 */
	public BaseAppInfo getAppInfoByPackageName(String strPkgName) {
		BaseAppInfo info = null;
		if (!TextUtils.isEmpty(strPkgName)) {
			Cursor cursor = null;
			try {
				String strSelection = "packagename=?";
				String[] strArrSelectionArgs = new String[] { strPkgName };
				cursor = mAppDB.query("app_update_table", null, strSelection, strArrSelectionArgs, null, null, null);
				if (null == cursor || !cursor.moveToFirst()) {
					return null;
				}
				info = BaseAppInfo.parse(cursor);
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
		return info;
	}
	/**
	 * Rows whose packageversion equals the stored value leave the update queries, so ignoring 7
	 * hides version 7 but a later version 8 shows again; getAllInstalledAppsNotIgnored skips any
	 * row with a positive ignore value.
	 */
	public void ignoreAppUpdate(String pkg, int version) {
		ContentValues values = new ContentValues();
		values.put("ignoreversion", version);
		mAppDB.update("app_update_table", values,
				"packagename=?",
				new String[] {pkg});
	}
	public void cancelIgnoreAppUpdate(String packageName) {
		ContentValues values = new ContentValues();
		values.put("ignoreversion", DBColumns.AppUpdateTable.IGNORE_VERSION_ID_DEFAULT_VALUE);
		mAppDB.update("app_update_table", values,
				"packagename=?",
				new String[] { packageName });
	}
	/**
	 * Orders higher download counts first by subtracting the left count from the right.
	 */
	private class DownloadCountComparator implements Comparator<BaseAppInfo> {
		@Override
		public int compare(BaseAppInfo lhs, BaseAppInfo rhs) {
			return (int) (rhs.getDownloadCount() - lhs.getDownloadCount());
		}
	}
	/**
	 * Returns true only when the new info is written; otherwise it refreshes the stored record's
	 * installed version and returns false.
	 */
	public boolean updateUpdateAppsIfNeeded(BaseAppInfo appInfo) {
		LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] E");
		if (null == appInfo) {
			LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] info == null return false");
			return false;
		}
		String strPkgName = appInfo.getPackageName();
		if (TextUtils.isEmpty(strPkgName)) {
			LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] pkgName == null return false");
			return false;
		}

		BaseAppInfo localInfo = getAppInfoByPackageName(strPkgName);
		PackageManager pManager = mContext.getPackageManager();

		PackageInfo pInfo = null;
		try {
			pInfo = pManager.getPackageInfo(strPkgName, 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		// 本地版本号比服务器返回的列表里的版本号要大或者相等
		if (pInfo == null || pInfo.versionCode >= appInfo.getPackageVersion()) {
			LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] localfile version >= info versionCode return false");
			// A force-shown app that is not installed is written with the placeholder installed
			// version 1 and name 1.0.0, and true is returned whatever the update count.
			if (pInfo == null && appInfo.isForceShow()) {
				updateOlderVersion(appInfo, "1.0.0", 1);
				return true;
			}
			// no backup on the new info, or the record already has one
			if (TextUtils.isEmpty(appInfo.mBackupTid)
					|| localInfo != null && !TextUtils.isEmpty(localInfo.mBackupTid)) {
				// Rewrites the stored record with its own values and the current installed
				// version; nothing is written when either argument is null.
				updateOlderVersion(localInfo, pInfo);
				return false;
			}
		}

		// 再次判断数据库保存的版本号也比服务器返回的大或则相等
		if (localInfo == null || localInfo.getPackageVersion() >= appInfo.getPackageVersion()) {
			LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded][" + appInfo.getPackageName() + "] localInfo == null return false");
			LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded][" + appInfo.getPackageName() + "] database version is # " + (localInfo == null ? "none" : localInfo.getPackageVersion()) + " ; new info " +
					"version # " + appInfo.getPackageVersion());
			if (TextUtils.isEmpty(appInfo.mBackupTid)
					|| localInfo != null && !TextUtils.isEmpty(localInfo.mBackupTid)) {
				updateOlderVersion(localInfo, pInfo);
				return false;
			}
		}

		LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] localInfo versionCode is " + (localInfo == null ? "none" : localInfo.getPackageVersion()));
		LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] info versionCode is " + appInfo.getPackageVersion());
		// True when at least one row took the new info; an uninstalled package gives -1 and so
		// false.
		return updateOlderVersion(appInfo, pInfo) > 0;
	}

	/**
	 * Returns -1 without writing when either argument is null, otherwise the count of rows
	 * updated; the row is chosen by the installed package's name.
	 */
	public int updateOlderVersion(BaseAppInfo appInfo, PackageInfo pInfo) {
		if (pInfo == null || appInfo == null) {
			return -1;
		}

		ContentValues values = appInfo.toContentValues();
		values.put("package_oldversion", pInfo.versionCode);
		values.put("package_oldversionname", pInfo.versionName);

		String strSelection = "packagename=?";
		String[] strArrSelection = new String[] { pInfo.packageName };
		LogUtil.i(TAG, "[update2][updateOlderVersion] packageName is :" + pInfo.packageName + " ; older versioncode is : " + pInfo.versionCode + " ; older versionName is : " + pInfo.versionName);
		return mAppDB.update("app_update_table", values, strSelection, strArrSelection);
	}

	/**
	 * Writes appInfo with a given installed version, for packages that are not installed; returns
	 * -1 for a null info, a version of 0 or below, or an empty name.
	 */
	public int updateOlderVersion(BaseAppInfo appInfo, String strVersionName, int versionCode) {
		if (appInfo == null || versionCode <= 0 || TextUtils.isEmpty(strVersionName)) {
			return -1;
		}

		ContentValues values = appInfo.toContentValues();
		values.put("package_oldversion", versionCode);
		values.put("package_oldversionname", strVersionName);

		String strSelection = "packagename=?";
		String[] strArrSelection = new String[] { appInfo.mPackageName };
		return mAppDB.update("app_update_table", values, strSelection, strArrSelection);
	}

	public int updateUpdateApps(String strPkgName, int iPkgVersion, ContentValues cv) {
		int result = 0;
		if (!TextUtils.isEmpty(strPkgName)) {
			// Matching the current packageversion too means values meant for an older offered
			// version leave the row alone once a newer version has replaced it.
			String strSelection = "packagename=? AND packageversion=?";
			String[] strArrSelectionArgs = new String[] { strPkgName, String.valueOf(iPkgVersion) };
			result = mAppDB.update("app_update_table", cv, strSelection, strArrSelectionArgs);
		}
		return result;
	}

	/**
	 *
	 * @param infos the latest version apps info
	 * @return whether or not appDB changed
	 */
	public boolean checkAppUpdateChange(List<BaseAppInfo> infos) {
		boolean bDBChanged = false;
		// An empty list changes nothing and keeps every stored record, only reporting failure to
		// the backup listener.
		if (null == infos || infos.isEmpty()) {
			if (mBackupListener != null) {
				mBackupListener.onFail();
			}
			return bDBChanged;
		}

		HashMap<String, BaseAppInfo> packageInfos = new HashMap<String, BaseAppInfo>();

		for (BaseAppInfo info : infos) {
			BaseAppInfo localInfo = getAppInfoByPackageName(info.getPackageName());
			if (null == localInfo) {
				LogUtil.i(TAG, "[update2][checkAppUpdateChange] database record is null");
				long result = insertUpdateApp(info);
				if (result >= 0) {
					bDBChanged = true;
				}
			} else {
				LogUtil.i(TAG, "[update2][checkAppUpdateChange] database version = " + localInfo.getPackageVersion());
				if (updateUpdateAppsIfNeeded(info)) {
					LogUtil.i(TAG, "[update2][updateUpdateAppsIfNeeded] result is true");
					bDBChanged = true;
				}
			}
			// Every offered package is recorded even when its write failed, so the stale pass
			// below leaves it alone; a repeated package keeps its later entry.
			packageInfos.put(info.getPackageName(), info);
		}

		// Success means only that the list was non-empty, whether or not any row changed.
		if (mBackupListener != null) {
			mBackupListener.onSuccess();
		}


		// refresh or delete records missing from the new list
		List<BaseAppInfo> oldUpdateList = getAllInstalledAppInfos();
		if (oldUpdateList != null) {
			for (BaseAppInfo item : oldUpdateList) {
				BaseAppInfo info = packageInfos.get(item.getPackageName());
				if (info == null) {
					// Records missing from the list are refreshed if the app is still installed,
					// or deleted; neither outcome changes the returned flag.
					updateByPkgName(item.getPackageName());
				}
			}
		}

		LogUtil.i(TAG, "[update2][checkAppUpdateChange] result is :" + (bDBChanged ? "true" : "false"));
		return bDBChanged;
	}
	/**
	 * Inserts or updates the record of an installed package with its version, label and APK hash;
	 * empty arguments or a package not installed write nothing.
	 */
	public void insertPackageInfo(String strAppId, String strPkgName) {
		if (!TextUtils.isEmpty(strAppId) && !TextUtils.isEmpty(strPkgName)) {
			PackageManager pManager = mContext.getPackageManager();
			PackageInfo pInfo = null;
			String hash = null;
			try {
				pInfo = pManager.getPackageInfo(strPkgName, 0);
				if (null == pInfo) {
					return;
				}
				hash = AppInfo.getApkHash(pInfo.applicationInfo.sourceDir);
				LogUtil.d(TAG, "insertPackageInfo package: " + strPkgName + "  hash:" + hash);
			} catch (PackageManager.NameNotFoundException e) {
				return;
			}

			String strSelection = "packagename=?";
			String[] strArrSelectionArgs = new String[] { strPkgName };

			Cursor cursor = mAppDB.query("app_update_table", null, strSelection, strArrSelectionArgs, null, null, null);
			ContentValues cv = new ContentValues();
			cv.put("package_oldversion", pInfo.versionCode);
			cv.put("package_oldversionname", pInfo.versionName);
		
			String strAppName = pManager.getApplicationLabel(pInfo.applicationInfo).toString();
			cv.put("name", strAppName);
			if (!TextUtils.isEmpty(hash)) {
				cv.put("hash", hash);
			}
			try {
				// An existing row keeps its id and package name; a new row takes them from the
				// arguments.
				if (cursor.moveToFirst()) {
					// update
					mAppDB.update("app_update_table", cv, strSelection, strArrSelectionArgs);
				} else {
					cv.put("packagename", strPkgName);
					cv.put("id", strAppId);
					mAppDB.insert("app_update_table", cv);
				}
			} finally {
				if (null != cursor) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Uses the same updatable filter as getAllInstalledNamesCursor, but returns every column
	 * unsorted; the caller must close the cursor.
	 */
	public Cursor getAllUpdateAppsCursor() {
		// query which need update
		String strSelect = "(packageversion > package_oldversion) AND (packageversion!=ignoreversion)";
		return mAppDB.query("app_update_table", null, strSelect, null, null, null, null);
	}

	/**
	 * Forwards AppDB change notices to the UI listener while it is still reachable; a collected or
	 * absent listener only yields a log line.
	 */
	private AppDB.IAppDBStatusListener mAppDBStatusListener = new AppDB.IAppDBStatusListener() {
		@Override
        public void onStatusChanged() {
			if (null != mListener) {
				IUpdateAppsListener l = mListener.get();
				if (null != l) {
					l.onUpdate();
				} else {
					LogUtil.i(TAG, "[onStatusChanged] listener is null , can not send to UI ");
				}
			} else {
				LogUtil.i(TAG, "[onStatusChanged] listener is null , can not send to UI ");
			}
		}
	};
}
