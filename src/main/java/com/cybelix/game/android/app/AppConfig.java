/*
 * Process-wide singleton that holds the app's private preferences file, package version info and
 * an SdcardManager for resource, cache and temp directories. init(context) must run once before
 * getInstance, which throws until then; both are synchronized on the class. While the first-launch
 * flag is still unset, construction seeds an install time and two generated GUIDs for any of those
 * keys that are missing. Typed getValue/setValue overloads wrap SharedPreferences, and every write
 * uses commit, so it completes on the calling thread. Small helpers create and delete files, and
 * getAndroidIdHash caches a hash of the device's Android ID.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;
import java.io.IOException;

@CalledByJNI
public class AppConfig {

	public final static String		KEY_CLIENT_GUID			= "ClientGUID";

	public final static String		KEY_ANDROID_ID_HASH		= "AndroidIDHash";

	public static final String		KEY_INSTALL_TIME		= "InstallationTime";

	/**
	 * Stored key strings differ from the constant names; for example sound is saved under "music".
	 * Changing any of these strings orphans values already saved on devices.
	 */
	public final static String		KEY_ENABLE_VIRBRATE		= "DeviceShake";

	public final static String		KEY_ENABLE_SOUND		= "music";

	public final static String		KEY_ENABLE_SFX			= "sfx";

	public final static String		KEY_KEEP_SCREEN_ON		= "KeepScreenOn";

	/**
	 * First launch is assumed while this key is absent. Only saveFirstLaunch writes it, and the
	 * constructor never does.
	 */
	private final static String		FIRST_LAUNCH			= "first_laucher";

	public final static String		KEY_PUSH_NOTIFICATION_ENABLE
																	= "push_notification_enable";

	private static final String		PRE_FILE				= "config.xml";

	/**
	 * Set once by init and never replaced, so a later init call with another context has no
	 * effect.
	 */
	private static AppConfig		sInstance;

	private final SharedPreferences	mPreferences;

	private final SdcardManager		mSdcardManager;

	private final Context			mContext;

	/**
	 * The version code stays 0 and the version name stays null if the package lookup in the
	 * constructor fails.
	 */
	private int						mVersionCode;

	private String					mVersionName;

	/**
	 * Lazily filled by getAndroidIdHash and kept for the life of the singleton.
	 */
	private String					mAndroidIdHash;

	public synchronized static void init(Context context) {
		if (sInstance == null) {
			sInstance = new AppConfig(context);
			// SdcardManager.init runs only after the instance is fully constructed and only on the
			// first init call.
			sInstance.mSdcardManager.init();
		}

	}

	/**
	 * Throws a RuntimeException until init has been called, so native or Java callers must not run
	 * before application startup calls init.
	 */
	public synchronized static AppConfig getInstance() {
		if (sInstance == null) {
			throw new RuntimeException("please first call init(context)");
		}
		return sInstance;
	}

	private AppConfig(Context c) {
		mContext = c;
		mSdcardManager = new SdcardManager();
		mPreferences = mContext.getSharedPreferences(PRE_FILE, Context.MODE_PRIVATE);
		// Seeding happens only while the first-launch flag is unset and no install time exists.
		// Each key is written only if missing, and each write is a separate synchronous commit.
		if (isFirstLaunch()) {
			if (!mPreferences.contains(KEY_INSTALL_TIME)) {
				if (!mPreferences.contains(KEY_INSTALL_TIME)) {
					// The install time is stored as milliseconds since the Unix epoch.
					long time = System.currentTimeMillis();
					mPreferences.edit().putLong(KEY_INSTALL_TIME, time).commit();
				}
				if (!mPreferences.contains(KEY_CLIENT_GUID)) {
					String guid = SecurityUtil.generateGUID();
					mPreferences.edit().putString(KEY_CLIENT_GUID, guid).commit();
				}
				if (!mPreferences.contains(KEY_ANDROID_ID_HASH)) {
					// This key receives a freshly generated GUID; getAndroidIdHash computes its
					// value independently and does not read this key.
					String guid = SecurityUtil.generateGUID();
					mPreferences.edit().putString(KEY_ANDROID_ID_HASH, guid).commit();
				}

			}
		}
		PackageManager pm = c.getPackageManager();
		try {
			PackageInfo packageInfo = pm.getPackageInfo(c.getPackageName(), 0);
			mVersionCode = packageInfo.versionCode;
			mVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * android id 的hash。
	 */
	public String getAndroidIdHash() {
		// The hash is computed once per instance; if ANDROID_ID is empty, the stored client GUID
		// is hashed instead, so the result stays stable for that install.
		if (TextUtils.isEmpty(mAndroidIdHash)) {
			String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(androidId)) {
				androidId = getClientGUID();
			}
			mAndroidIdHash = SecurityUtil.md5Hash(androidId);
		}
		return mAndroidIdHash;
	}

	public Context getAppContext() {
		return mContext;
	}

	public String getResourcePath() {
		return mSdcardManager.getResourceDir().getAbsolutePath();
	}

	public String getCachePath(String key) {
		return mSdcardManager.getCacheDir(key);
	}

	/**
	 * Returns true only when something new was created. A null path, an existing target, or an
	 * IOException all return false; for example createNewFile throws when the parent directory is
	 * missing, whereas mkdirs also creates missing parents.
	 */
	public boolean createFile(String file, boolean isFolder) {
		if (file == null) {
			Log.e("AppConfig", "create file failed, file is null");
			return false;
		}
		boolean blCreated = false;
		File fold = new File(file);
		try {
			if (isFolder) {// 判断是创建文件夹还是文件。
				blCreated = fold.mkdirs();
			} else {
				blCreated = fold.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return blCreated;
	}

	// 根据路径删除指定的目录或文件，无论存在与否
	public void deleteFilePath(String sPath) {
		if (sPath == null) {
			return;
		}
		java.io.File file = new File(sPath);
		// File.delete removes only files and empty directories, and its result is discarded, so a
		// non-empty directory silently stays.
		file.delete();
	}

	/**
	 * Recursively deletes depth-first, removing children before their directory; a path that does
	 * not exist is a no-op, and a null listFiles result is treated as an empty directory.
	 */
	public void deleteDirectoryPath(String path) {
		File file = new File(path);
		if (file.isFile()) {
			file.delete();
			return;
		}
		if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				file.delete();
				return;
			}
			for (int i = 0; i < childFiles.length; i++) {
				deleteDirectoryPath(childFiles[i].getPath());
			}
			file.delete();
		}
	}

	public SharedPreferences getSharedPreferences() {
		return mPreferences;
	}

	/**
	 * Stays true until saveFirstLaunch(false) is called.
	 */
	public boolean isFirstLaunch() {
		return mPreferences.getBoolean(FIRST_LAUNCH, true);
	}

	public void saveFirstLaunch(boolean bFirstLaunch) {
		mPreferences.edit().putBoolean(FIRST_LAUNCH, bFirstLaunch).commit();
	}

	/**
	 * Each getter must match the type the key was stored with; SharedPreferences throws
	 * ClassCastException when a key holds a different type.
	 */
	public int getValue(String key, int defaultValue) {
		return mPreferences.getInt(key, defaultValue);
	}

	public boolean getValue(String key, boolean defaultValue) {
		return mPreferences.getBoolean(key, defaultValue);
	}

	public long getValue(String key, long defaultValue) {
		return mPreferences.getLong(key, defaultValue);
	}

	public float getValue(String key, float defaultValue) {
		return mPreferences.getFloat(key, defaultValue);
	}

	/**
	 * Doubles are stored as floats, so precision is that of a float; 0.1 set through
	 * setValue(double) reads back as 0.10000000149011612.
	 */
	public double getValue(String key, double defaultValue) {
		return mPreferences.getFloat(key, (float) defaultValue);
	}

	public String getValue(String key, String defaultValue) {
		return mPreferences.getString(key, defaultValue);
	}

	/**
	 * Only the boolean and String setters log the key and value; the int, long and double setters
	 * write silently.
	 */
	public void setValue(String key, boolean value) {
		Log.d("AppConfig", String.format("SetValue key:%s, value:%s\n", key, value));
		mPreferences.edit().putBoolean(key, value).commit();
	}

	public void setValue(String key, int value) {
		mPreferences.edit().putInt(key, value).commit();
	}

	public void setValue(String key, long value) {
		mPreferences.edit().putLong(key, value).commit();
	}

	public void setValue(String key, double value) {
		mPreferences.edit().putFloat(key, (float) value).commit();
	}

	public void setValue(String key, String value) {
		Log.d("AppConfig", String.format("SetValue key:%s, value:%s\n", key, value));
		mPreferences.edit().putString(key, value).commit();
	}

	public boolean isPushNotificationEnabled() {
		return mPreferences.getBoolean(KEY_PUSH_NOTIFICATION_ENABLE, true);
	}

	public void savePushNotificationEnable(boolean bEnable) {
		mPreferences.edit().putBoolean(KEY_PUSH_NOTIFICATION_ENABLE, bEnable).commit();
	}

	/**
	 * Returns 0 when no install time was ever seeded.
	 */
	public long getInstallTime() {
		return mPreferences.getLong(KEY_INSTALL_TIME, 0);
	}

	/**
	 * Returns an empty string when no GUID was seeded, which is the value getAndroidIdHash would
	 * then hash.
	 */
	public String getClientGUID() {
		return mPreferences.getString(KEY_CLIENT_GUID, "");
	}

	public File getTempDir() {
		return mSdcardManager.getTempDir();
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public String getVersionName() {
		return mVersionName;
	}
}
