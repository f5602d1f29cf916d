/*
 * Keeps one record per message in a private SharedPreferences file, keyed by the message id as a
 * decimal string and holding the value JSON. It is a process-wide singleton, and initIfNeeded must
 * run first: until then hasMessage returns false and the save and remove calls do nothing.
 * postEnterHomeTask drops the record and only logs the package name, while the screen callbacks
 * only log.
 */
package com.mimeren.eshore.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.mimeren.eshore.util.LogUtil;

/**
 * 记录 LaunchB 消息：第一次收到时保存，再次收到同一消息时启动应用
 */
public class LaunchedAppManager {
	private static final String TAG = "LaunchedAppManager";
	private static final String PREF_LAUNCHED_APP = "launched_app";

	private static LaunchedAppManager sInstance;
	private SharedPreferences mPreferences;

	private LaunchedAppManager() {
	}

	public static synchronized LaunchedAppManager getInstance() {
		if (sInstance == null) {
			sInstance = new LaunchedAppManager();
		}
		return sInstance;
	}

	public void initIfNeeded(Context context) {
		if (mPreferences == null) {
			// The application context is used, so the preferences do not depend on the lifetime of
			// the context that was passed in.
			mPreferences = context.getApplicationContext().getSharedPreferences(PREF_LAUNCHED_APP,
					Context.MODE_PRIVATE);
		}
	}

	public boolean hasMessage(int msgId) {
		return mPreferences != null && mPreferences.contains(String.valueOf(msgId));
	}

	public void saveAppLaunchedMessage(int msgId, String valueJson) {
		if (mPreferences != null) {
			// commit writes synchronously, so a hasMessage call made right after this one already
			// sees the key.
			mPreferences.edit().putString(String.valueOf(msgId), valueJson).commit();
			LogUtil.d(TAG, "saveAppLaunchedMessage id: " + msgId);
		}
	}

	public void postEnterHomeTask(int msgId, String pkg) {
		if (mPreferences != null) {
			mPreferences.edit().remove(String.valueOf(msgId)).commit();
		}
		LogUtil.d(TAG, "postEnterHomeTask id: " + msgId + " package: " + pkg);
	}

	public void onScreenOn() {
		LogUtil.d(TAG, "onScreenOn");
	}

	public void onScreenOff() {
		LogUtil.d(TAG, "onScreenOff");
	}
}
