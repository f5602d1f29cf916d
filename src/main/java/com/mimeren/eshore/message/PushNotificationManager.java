/*
 * Caches message-check state in a singleton backed by the C2DM preferences file: last message time
 * and ID, last check time, last app-notification time, and the message enable flag. The cached
 * fields are loaded once in the constructor and written through with a synchronous commit. Static
 * helpers start or stop MessageService and read the autopush switch from the settings preferences.
 */
package com.mimeren.eshore.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.LogUtil;

public class PushNotificationManager {
	private static final String TAG = "PushNotificationManager";
	private static final long APPS_UPDATE_NOTIFICATION_INTERVAL = 1000 * 60 * 60 * 3;
	
	/**
	 * volatile, together with the double check in getInstance, makes sure only one instance is
	 * ever published to all threads.
	 */
	private static volatile PushNotificationManager sInstance = null;
	
	/**
	 * 28,500,000 ms, about 7.9 hours. setCheckingInterval changes it for the whole process without
	 * persisting it.
	 */
	private static long CHECKING_INTERVAL = 28500000L;
	private static final String PREF_LAST_MESSAGE_TIME = "last_message_time";
	private static final String PREF_LAST_MESSAGE_ID = "last_message_id";
	private static final String PREF_LAST_CHECK_TIME = "pref_last_notif_check_time";
    private static final String PREF_LAST_APPS_NOTIFICATION_TIME = "last_apps_notification_time";
    private static final String PREF_ENABLE_MESSAGE = "enable_message";
	
	private SharedPreferences mPreferences;
	private long mLastMessageTime;

	private String mLastMessageId;
	private long mLastCheckTime;
	private long mLastAppUpdateNotificationTime;
	
	public static final String MESSAGE_CENTER_TAB_ID = "message_center_tab";//消息中心页签ID

	public static PushNotificationManager getInstance(Context context) {
		if (sInstance == null) {
			synchronized (PushNotificationManager.class) {
				if (sInstance == null) {
					sInstance = new PushNotificationManager(context);
				}
			}
		}
		return sInstance;
	}
	
	public static void setCheckingInterval(long interval) {
		CHECKING_INTERVAL = interval;
	}

	public static boolean isPushNotificationEnabled(Context context) {

        Context appContext = context.getApplicationContext();
        SharedPreferences pref = appContext.getSharedPreferences(Constants.SETTINGS_PREF, Context.MODE_PRIVATE);
		// Defaults to enabled when the setting was never written.
		return pref.getBoolean("autopush", true);
	}
	
	private PushNotificationManager(Context context) {
		Context appContext = context.getApplicationContext();
		SharedPreferences prefs = appContext.getSharedPreferences(Constants.C2DM_PREF, Context.MODE_PRIVATE);
		mLastMessageTime = prefs.getLong(PREF_LAST_MESSAGE_TIME, 0);
		mLastMessageId = prefs.getString(PREF_LAST_MESSAGE_ID, null);
		mLastCheckTime = prefs.getLong(PREF_LAST_CHECK_TIME, 0);
		mLastAppUpdateNotificationTime = prefs.getLong(PREF_LAST_APPS_NOTIFICATION_TIME, 0);
		mPreferences = prefs;
	}

	public static void start(Context context, boolean force, String source) {
		Intent servicerIntent = new Intent(context, MessageService.class);
		servicerIntent.putExtra(MessageService.EXTRA_FORCE, force);
		servicerIntent.putExtra(MessageService.EXTRA_SOURCE, source);
		
		try {
			// Any failure to start the service is logged and swallowed, so callers get no signal.
			context.startService(servicerIntent);
		} catch (Exception e) {
			LogUtil.i(TAG, "failed to start " + e.toString());
		}
	}
	
	public static void stop(Context context) {
		context.stopService(new Intent(context, MessageService.class));
	}

	long getLastMessageTime() {
		return mLastMessageTime;
	}

	void setLastMessageTime(long lastMessageTime) {
		mLastMessageTime = lastMessageTime;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PREF_LAST_MESSAGE_TIME, lastMessageTime);
		editor.commit();
	}

	String getLastMessageId() {
		return mLastMessageId;
	}

	void setLastMessageId(String lastMessageId) {
		mLastMessageId = lastMessageId;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putString(PREF_LAST_MESSAGE_ID, lastMessageId);
		editor.commit();
	}

	public long getCheckMessageTime() {
		return mLastCheckTime;
	}
	
	public void setLastAppsNotificationTime(long lastAppsNotifyTime){
		mLastAppUpdateNotificationTime = lastAppsNotifyTime;
		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PREF_LAST_APPS_NOTIFICATION_TIME, lastAppsNotifyTime);
		editor.commit();
	}
	
	public long getLastAppsNotificationTime(){
		// Zero is treated as unset and falls back to the stored preference.
		if(mLastAppUpdateNotificationTime != 0){
			return mLastAppUpdateNotificationTime;
		}
		return mPreferences.getLong(PREF_LAST_APPS_NOTIFICATION_TIME, 0);
	}

	public void updateCheckMessageTime() {
		long now = System.currentTimeMillis();
		mLastCheckTime = now;
		mPreferences.edit().putLong(PREF_LAST_CHECK_TIME, now).commit();
	}

	public boolean shouldCheckMessage() {
		long now = System.currentTimeMillis();
		// Example: with no check recorded, mLastCheckTime is 0, so this is true right away.
		return now - mLastCheckTime > CHECKING_INTERVAL;
	}
	
	public boolean canShowAppUpdateNotification(boolean needChecking, boolean showAnyway){
		long now = System.currentTimeMillis();
		// Either flag allows the notification outright. Otherwise at least 86,400,000 ms (24
		// hours) must have passed since the last one; with none recorded (0), this is true.
		if(showAnyway || needChecking){
			return true;
		}else if(now - getLastAppsNotificationTime() >= 86400000L){
			return true;
		}
		return false;
	}

	public boolean isMessageEnable() {
		// Defaults to enabled when the preference was never written.
		return mPreferences.getBoolean(PREF_ENABLE_MESSAGE, true); // 默认开启
	}

	public void setMessageEnable(boolean isEnable) {
		mPreferences.edit().putBoolean(PREF_ENABLE_MESSAGE, isEnable).commit();
	}
	
}
