/*
 * Stores the SDK's small persistent settings in one private SharedPreferences file named by
 * Constants.SETTINGS_PREF, through a single process-wide instance. Each getter reads one key with
 * a fixed default. Each setter writes its key with commit(), so the value is on disk before the
 * setter returns. No value is cached in fields, so every read sees the latest write.
 */
package com.mimeren.eshore.ctsdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimeren.eshore.util.Constants;

public class CtsdkSetting {

	private SharedPreferences mPrefs;
	private Context mContext;

	/**
	 * 提示是否检查提交过applist
	 */
	private static final String PREF_IS_APPLIST_UPLOAD = "pref_is_applist_upload";
	/**
	 * 通知栏显示的图标的resourceId
	 */
	private static final String PREF_NOTIFICATION_ICON = "pref_notification_icon";

	/**
	 * 应用升级提醒是否开启
	 */
	private static final String PREF_APP_UPDATE_NOTIFICATION_ENABLED = "pref_app_update_enabled";

	/**
	 * App更新提醒的上一次时间
	 */
	private static final String PREF_UPDATE_NOTIFICATION_TIME = "pref_update_notifi";

	/**
	 * 应用推送提示是否开启
	 */
	private static final String PREF_APP_PUSH_DIALOG_ENABLED = "pref_app_push_dialog_enabled";

	/**
	 * 点击升级提示Notification跳转到的Activity的类名
	 */
	private static final String PREF_CLIENT_UPDATE_NOTIFICATION_CLASS = "pref_clientupdate_notification_class";

	/**
	 * Created lazily by getInstance and kept for the life of the process; the Context passed on
	 * later calls is ignored.
	 */
	private static CtsdkSetting sInstance;

	private CtsdkSetting(Context context) {
		// Holds the application context rather than the caller's, so the singleton does not keep
		// an Activity alive.
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(Constants.SETTINGS_PREF,
				Context.MODE_PRIVATE);
	}

	public static synchronized CtsdkSetting getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new CtsdkSetting(context);
		}
		return sInstance;
	}

	public boolean isApplistUpload() {
		// False until saveApplistUpload has run once; no method here sets it back to false.
		return mPrefs.getBoolean(PREF_IS_APPLIST_UPLOAD, false);
	}

	public void saveApplistUpload() {
		mPrefs.edit().putBoolean(PREF_IS_APPLIST_UPLOAD, true).commit();
	}

	public int getNotificationIconResourceId() {
		// Returns 0 when no icon was stored, and 0 is never a valid Android resource id.
		return mPrefs.getInt(PREF_NOTIFICATION_ICON, 0);
	}

	public void setNotificationIconResourceId(int id) {
		mPrefs.edit().putInt(PREF_NOTIFICATION_ICON, id).commit();
	}

	public boolean getAppUpdateNotificationEnabled() {
		// Defaults to true, so update reminders are on until a caller turns them off; the push
		// dialog flag below behaves the same way.
		return mPrefs.getBoolean(PREF_APP_UPDATE_NOTIFICATION_ENABLED, true);
	}

	public void setAppUpdateNotificationEnabled(boolean bEnabled) {
		mPrefs.edit().putBoolean(PREF_APP_UPDATE_NOTIFICATION_ENABLED, bEnabled)
				.commit();
	}

	public boolean getAppPushDialogEnabled() {
		return mPrefs.getBoolean(PREF_APP_PUSH_DIALOG_ENABLED, true);
	}

	public void setAppPushDialogEnabled(boolean bEnabled) {
		mPrefs.edit().putBoolean(PREF_APP_PUSH_DIALOG_ENABLED, bEnabled)
				.commit();
	}

	public String getClientupdateNotificationClassName() {
		// Returns an empty string rather than null when no class name was stored.
		return mPrefs.getString(PREF_CLIENT_UPDATE_NOTIFICATION_CLASS, "");
	}

	public void setClientupdateNotificationClassName(String strClassName) {
		mPrefs.edit()
				.putString(PREF_CLIENT_UPDATE_NOTIFICATION_CLASS, strClassName)
				.commit();
	}
	
	/**
	 * 获取App升级系统提醒的上次时间
	 * @return long
	 */
	public long getLastUpdateNotificationTime(){
		// Returns 0 when no time has been saved yet.
		return mPrefs.getLong(PREF_UPDATE_NOTIFICATION_TIME, 0L);
	}
	
	/**
	 * 设置App升级提醒的上次时间
	 * @param nTime
	 */
	public void setLastUpdateNotificationTime(long nTime){
		mPrefs.edit().putLong(PREF_UPDATE_NOTIFICATION_TIME, nTime).commit();
	}
}
