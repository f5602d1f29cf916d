/*
 * Schedules and shows local notifications as a started service. A start from LocalPushManager
 * carries no source extra. In that case the matching handler builds a NotificationController and
 * an AlarmController, adds both to the lists at index mAlarmNum, and arms an alarm whose
 * PendingIntent restarts this service with SOURCE_ALARM and that index as request code. When that
 * alarm fires, handleAlarmController uses the index to show the stored notification and, for
 * repeating ones, arms the next slot. The lists live only in memory, and onDestroy cancels
 * everything they hold.
 */
package com.cybelix.game.android.message;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cybelix.game.android.app.AppConfig;
import com.cybelix.game.android.utils.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class LocalPushService extends Service {
	private static final String TAG = "LocalPushLog";
	private static final boolean mIsTest = false;
	private ArrayList<AlarmController> mAlarmControllers;
	private ArrayList<NotificationController> mNotificationControllers;
	/**
	 * Next index into both lists, also used as alarm request code and notification id; it grows by
	 * one per scheduled push.
	 */
	private int mAlarmNum = 0;

	public static final String EXTRA_REQUEST_CODE = "request_code";
	public static final String EXTRA_TITLE = "title";
	public static final String EXTRA_CONTENT = "content";
	public static final String EXTRA_START_HOUR = "start_hour";
	public static final String EXTRA_END_HOUR = "end_hour";
	public static final String EXTRA_REPEAT = "repeat";
	public static final String EXTRA_FORCE_NEXT_DAY = "force_next_day";
	public static final String EXTRA_FORCE_DELAY_DAYS = "delay_days";
	public static final String EXTRA_NOTIFICATION_TYPE = "notification_type";
	public static final String EXTRA_DELAY = "delay";
	public static final String EXTRA_SOURCE = "source";
	public static final String SOURCE_ALARM = "source_alarm";

	public enum NotificationType {
		kNotificationTypeDelay,
		kNotificationTypeBetweenHours,
		kNotificationTypeBetweenHoursDelayDays,
		kNotificationTypeBetweenHoursWithDelay
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mAlarmControllers = new ArrayList<AlarmController>();
		mNotificationControllers = new ArrayList<NotificationController>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.d(TAG, "onStartCommand with flags %d", flags);

		if (intent == null) {
			// With no intent there is nothing to schedule or show.
			return START_NOT_STICKY;
		}

		if (AppConfig.getInstance().isPushNotificationEnabled()) {

			final String source = intent.getStringExtra(EXTRA_SOURCE);
			Log.d(TAG, "source: %s, time: %s", source,
					(new Date()).toLocaleString());

			if (SOURCE_ALARM.equals(source)) {
				handleAlarmController(intent);
			} else {
				// A missing type reads as 0, the delay type. Any value not matched below falls to
				// the window-with-delay handler.
				int type = intent.getIntExtra(EXTRA_NOTIFICATION_TYPE, 0);
				if (NotificationType.kNotificationTypeDelay.ordinal() == type) {
					Log.d(TAG, "handleDelayNotification");
					handleDelayNotification(intent);
				} else if (NotificationType.kNotificationTypeBetweenHours
						.ordinal() == type) {
					Log.d(TAG, "handleBetweenHourNotification");
					handleBetweenHourNotification(intent);
				} else if (NotificationType.kNotificationTypeBetweenHoursDelayDays
						.ordinal() == type) {
					Log.d(TAG, "handleBetweenHourDelayDaysNotification");
					handleBetweenHourDelayDaysNotification(intent);
				} else  {
					Log.d(TAG, "handleBetweenHourWithDelayNotification");
					handleBetweenHourWithDelayNotification(intent);
				}

				// Incremented after the handler ran, so the handler used one value for both list
				// slots and the request code, keeping list index and request code equal.
				mAlarmNum++;
			}

		} else {
			// When pushes are disabled the service stops, and onDestroy cancels whatever it had
			// scheduled.
			stopSelf();
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Cancels every alarm and notification this instance registered.
		Iterator<AlarmController> alarmIterator = mAlarmControllers.iterator();
		while (alarmIterator.hasNext()) {
			AlarmController alarm = alarmIterator.next();
			alarm.cancelAlarm();
		}

		Iterator<NotificationController> notificationIterator = mNotificationControllers
				.iterator();
		while (notificationIterator.hasNext()) {
			NotificationController n = notificationIterator.next();
			n.cancelNotification();
		}
		super.onDestroy();
	}

	private PendingIntent getAlarmPendingIntent(int nRequestCode,
			boolean bIsRepeat, int type) {
		Intent intent = new Intent(this, LocalPushService.class);
		intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
		intent.putExtra(EXTRA_REPEAT, bIsRepeat);
		intent.putExtra(EXTRA_REQUEST_CODE, nRequestCode);
		intent.putExtra(EXTRA_NOTIFICATION_TYPE, type);
		// Distinct request codes keep each alarm's PendingIntent separate, since extras do not
		// count when Android matches PendingIntents.
		return PendingIntent.getService(this, nRequestCode, intent, 0);
	}

	private PendingIntent getNotificationPendingIntent() {
		// All notifications share this broadcast with request code 0; LocalPushReceiver launches
		// the app when it arrives.
		Intent intent = new Intent(getPackageName() + ".clickPush");
		Log.i(TAG, "getPackageName" + getPackageName());
		intent.putExtra("msg", "ClickToLanch");
		Log.i(TAG,
				"getnotificationPendingIntent" + intent.getStringExtra("msg"));
		return PendingIntent.getBroadcast(this, 0, intent, 0);
	}

	private void handleDelayNotification(Intent intent) {
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String content = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController notification = new NotificationController(this,
				getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(notification);

		final int interval = intent.getIntExtra(EXTRA_DELAY, 0);
		AlarmController alarm = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, false,
						NotificationType.kNotificationTypeDelay.ordinal()));
		mAlarmControllers.add(alarm);
		// Wall-clock alarm interval ms from now. Repeat is false for this type, so it fires once.
		alarm.setupNoCheckNextAlarm(interval);
		notification.setNotification(title, content,
				System.currentTimeMillis() + interval);
	}

	private void handleBetweenHourNotification(Intent intent) {
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String content = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController notification = new NotificationController(this,
				getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(notification);

		// The defaults of 20 and 22 apply only when the extras are absent; LocalPushManager always
		// sets them.
		int startHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int endHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		boolean forcenextday = intent.getBooleanExtra(EXTRA_FORCE_NEXT_DAY,
				false);
		boolean repeat = intent.getBooleanExtra(EXTRA_REPEAT, false);

		AlarmController alarm = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, repeat,
						NotificationType.kNotificationTypeBetweenHours
								.ordinal()));
		mAlarmControllers.add(alarm);
		alarm.setAlarmParameter(startHour, endHour);
		// forcenextday true asks for the window one day later.
		long sendtime = alarm.getNextRandAlarmTime(forcenextday);
		alarm.setupAlarmAt(sendtime);
		notification.setNotification(title, content, sendtime);
	}

	private void handleBetweenHourDelayDaysNotification(Intent intent) {
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String content = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController notification = new NotificationController(this,
				getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(notification);

		int startHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int endHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		int daysCount = intent.getIntExtra(EXTRA_FORCE_DELAY_DAYS, 0);
		boolean repeat = intent.getBooleanExtra(EXTRA_REPEAT, false);

		AlarmController alarm = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, repeat,
						NotificationType.kNotificationTypeBetweenHoursDelayDays
								.ordinal()));
		mAlarmControllers.add(alarm);
		alarm.setAlarmParameter(startHour, endHour);
		// daysCount 0 picks today's window if its start is still ahead, otherwise tomorrow's.
		long sendtime = alarm.getNextRandAlarmTime(daysCount);
		alarm.setupAlarmAt(sendtime);
		notification.setNotification(title, content, sendtime);
	}

	private void handleBetweenHourWithDelayNotification(Intent intent) {
		final String title = intent.getStringExtra(EXTRA_TITLE);
		final String content = intent.getStringExtra(EXTRA_CONTENT);

		NotificationController notification = new NotificationController(this,
				getNotificationPendingIntent(), mAlarmNum);
		mNotificationControllers.add(notification);

		int startHour = intent.getIntExtra(EXTRA_START_HOUR, 20);
		int endHour = intent.getIntExtra(EXTRA_END_HOUR, 22);
		boolean repeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		int delay = intent.getIntExtra(EXTRA_DELAY, 0);

		AlarmController alarm = new AlarmController(this,
				getAlarmPendingIntent(mAlarmNum, repeat,
						NotificationType.kNotificationTypeBetweenHoursWithDelay
								.ordinal()));
		mAlarmControllers.add(alarm);
		alarm.setAlarmParameter(startHour, endHour);
		// the delay is in milliseconds, so use the long overload
		long sendtime = alarm.getNextRandAlarmTime((long) delay);
		alarm.setupAlarmAt(sendtime);
		notification.setNotification(title, content, sendtime);
	}

	private void handleAlarmController(Intent intent) {
		// The request code equals the list index the scheduling handler used.
		final int requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
		// the lists are empty when the service was recreated after being killed
		NotificationController notification = (requestCode >= 0 && requestCode < mNotificationControllers.size())
				? mNotificationControllers.get(requestCode) : null;
		if (notification != null) {
			notification.sendNotification();
		}

		boolean repeat = intent.getBooleanExtra(EXTRA_REPEAT, false);
		if (repeat) {
			AlarmController alarm = (requestCode >= 0 && requestCode < mAlarmControllers.size())
					? mAlarmControllers.get(requestCode) : null;
			if (alarm != null) {
				// No offset and no day delay. For example, firing at 20:37 with a 20 to 22 window
				// gives tomorrow between 20:00 and 22:00, since the hour is no longer before the
				// start.
				final long alartTime = alarm.getNextRandAlarmTime();
				alarm.setupAlarmAt(alartTime);
				notification.updateSendTime(alartTime);
			}
		}

	}
}
