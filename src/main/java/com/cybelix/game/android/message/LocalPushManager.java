/*
 * Holds one process-wide instance that caches push bookkeeping values from the private "c2dm"
 * preferences, and offers static helpers that start or stop LocalPushService. Each scheduling
 * overload picks a NotificationType ordinal and fills its unused fields with zero or false. All of
 * them then go through the ten-argument method, which packs every value as an Intent extra for the
 * service to read in onStartCommand. The cached fields are read once in the constructor. Each
 * setter updates its field and writes it back with a synchronous commit, so cache and file stay
 * equal while only this instance writes them.
 */
package com.cybelix.game.android.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.cybelix.game.android.AppContext;

public class LocalPushManager {

	private final static String TAG = "LocalPushManager";

	private static LocalPushManager sInstance;
	private final SharedPreferences mPreferences;

	/**
	 * Created on the first call; later calls return the same instance.
	 */
	public static LocalPushManager getInstance() {
		if (sInstance == null) {
			sInstance = new LocalPushManager();
		}

		return sInstance;
	}

	/**
	 * 230 minutes, 13,800,000 ms.
	 */
	private static final long CHECKING_INTERVAL = 1000L * 60 * 230;

	private static final String PREF_LAST_CHECK_TIME = "pref_last_notif_check_time";
	private static final String PREF_REMAINDED_RETRY_COUNT = "remainder_retry_count";
	private static final String PREF_LAST_MESSAGE_TIME = "last_message_time";
	private static final String PREF_LAST_MESSAGE_ID = "last_message_id";

	public static final int MAX_RETRY_COUNT = 3;

	private LocalPushManager() {
		SharedPreferences preferences = AppContext.getInstance()
				.getSharedPreferences("c2dm", Context.MODE_PRIVATE);

		// The four cached values default to 0 or null when the file has no entry.
		mLastMessageTime = preferences.getLong(PREF_LAST_MESSAGE_TIME, 0);
		mLastMessageId = preferences.getString(PREF_LAST_MESSAGE_ID, null);
		mLastCheckTime = preferences.getLong(PREF_LAST_CHECK_TIME, 0);
		mRemainderRetryCount = preferences
				.getInt(PREF_REMAINDED_RETRY_COUNT, 0);

		mPreferences = preferences;
	}

	public static void startLocalPushForceEx(Context context, String title,
			String content, int dMilSec) {
		// Delay type: the service raises the alarm dMilSec ms from now. The hour fields are unused
		// and set to 0.
		int nType = LocalPushService.NotificationType.kNotificationTypeDelay.ordinal();
		startLocalPushForceEx(context, title, content, 0, 0, false, false,
				dMilSec, 0, nType);
	}

	public static void startLocalPushForceEx(Context context, String title,
			String content, int nStartHour, int nEndHour,
			boolean bIsRepeat, boolean bForceNextDay) {
		// Window type: bForceNextDay true pushes the random time into the window one day later.
		int nType = LocalPushService.NotificationType.kNotificationTypeBetweenHours
				.ordinal();
		startLocalPushForceEx(context, title, content, nStartHour, nEndHour,
				bIsRepeat, bForceNextDay, 0, 0, nType);
	}

	public static void startLocalPushForceEx(Context context, String title,
			String content, int nStartHour, int nEndHour, boolean bIsRepeat,
			int dMilSec) {
		// Window type with delay: the service shifts the current time by dMilSec before choosing
		// the window.
		int nType = LocalPushService.NotificationType.kNotificationTypeBetweenHoursWithDelay
				.ordinal();
		startLocalPushForceEx(context, title, content, nStartHour, nEndHour,
				bIsRepeat, false, dMilSec, 0, nType);
	}

	public static void startLocalPushForceExDelayDays(Context context, String title,
			String content, int nStartHour, int nEndHour, boolean bIsRepeat,
			int daysCount) {
		// Window type with day delay: daysCount 0 behaves like the plain window type, and n above
		// 0 places the time n days ahead.
		int nType = LocalPushService.NotificationType.kNotificationTypeBetweenHoursDelayDays
				.ordinal();
		startLocalPushForceEx(context, title, content, nStartHour, nEndHour,
				bIsRepeat, false, 0, daysCount, nType);
	}

	public static void startLocalPushForceEx(Context context, String title,
			String content, int nStartHour, int nEndHour, boolean bIsRepeat,
			boolean bForceNextDay, int dMilSec, int daysCount, int nType) {
		Intent servicerIntent = new Intent(context, LocalPushService.class);
		servicerIntent.putExtra(LocalPushService.EXTRA_TITLE, title);
		servicerIntent.putExtra(LocalPushService.EXTRA_CONTENT, content);
		servicerIntent.putExtra(LocalPushService.EXTRA_START_HOUR, nStartHour);
		servicerIntent.putExtra(LocalPushService.EXTRA_END_HOUR, nEndHour);
		servicerIntent.putExtra(LocalPushService.EXTRA_REPEAT, bIsRepeat);
		servicerIntent.putExtra(LocalPushService.EXTRA_FORCE_NEXT_DAY,
				bForceNextDay);
		servicerIntent.putExtra(LocalPushService.EXTRA_NOTIFICATION_TYPE, nType);
		servicerIntent.putExtra(LocalPushService.EXTRA_DELAY, dMilSec);
		servicerIntent
				.putExtra(LocalPushService.EXTRA_FORCE_DELAY_DAYS, daysCount);

		// Exceptions from startService are printed and swallowed, so a failed start leaves nothing
		// scheduled and the caller is not told.
		try {
			context.startService(servicerIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void stopLocalPushEx(Context context) {
		Intent intent = new Intent(context, LocalPushService.class);
		// Stopping the service runs its onDestroy, which cancels every alarm and notification that
		// service instance registered.
		context.stopService(intent);
	}

	private long mLastMessageTime;

	private String mLastMessageId;

	long getLastMessageTime() {
		return mLastMessageTime;
	}

	void setLastMessageTime(long messageTime) {
		mLastMessageTime = messageTime;

		SharedPreferences.Editor editor = mPreferences.edit();
		editor.putLong(PREF_LAST_MESSAGE_TIME, messageTime);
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

	private long mLastCheckTime;

	public long getCheckMessageTime() {
		return mLastCheckTime;
	}

	public void updateCheckMessageTime() {
		long currentTime = System.currentTimeMillis();
		mLastCheckTime = currentTime;

		mPreferences.edit().putLong(PREF_LAST_CHECK_TIME, currentTime)
				.commit();
	}

	public boolean shouldCheckMessage() {
		long currentTime = System.currentTimeMillis();
		// True when more than 230 minutes have passed since updateCheckMessageTime. With no saved
		// time, the stored 0 makes it true.
		return ((currentTime - mLastCheckTime) > CHECKING_INTERVAL);
	}

	private int mRemainderRetryCount;

	public int getRemainderRetryCount() {
		return mRemainderRetryCount;
	}

	public void setRemainderRetryCount(int count) {
		mRemainderRetryCount = count;
		mPreferences.edit().putInt(PREF_REMAINDED_RETRY_COUNT, count).commit();
	}

};
