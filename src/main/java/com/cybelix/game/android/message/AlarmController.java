/*
 * Computes alarm times and registers one PendingIntent with AlarmManager, either once at a
 * wall-clock time or repeating on elapsed time. The hour window set through setAlarmParameter
 * drives getNextRandAlarmTime, which picks a random moment inside that window today or on a later
 * day. The fixed START_HOUR to END_HOUR window drives the calcNextTimeToRequest path. Every set
 * call uses the same mAction, so scheduling again replaces the earlier alarm and cancelAlarm
 * clears it.
 */
package com.cybelix.game.android.message;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.cybelix.game.android.utils.Log;

import java.util.Date;
import java.util.Random;

public class AlarmController {
	private static String LOGTAG = "C2DMService";
	/**
	 * Thirty minutes, 1,800,000 ms.
	 */
	private static final long ALARM_INTERVAL = 1000L * 60 * 30;
	private static final int START_HOUR = 8;
	private static final int END_HOUR = 10;
	/**
	 * Length of the fixed window: 2 hours, 7,200,000 ms.
	 */
	private static final long SPECIFIED_PERIOD = 1000L * 60 * 60
			* (END_HOUR - START_HOUR);

	private final AlarmManager mAlarmManager;
	private final PendingIntent mAction;
	private long mInterval;
	private int mStartHour;
	private int mEndHour;

	public AlarmController(Context context, PendingIntent action) {
		mAlarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		mAction = action;
		mInterval = ALARM_INTERVAL;
		mStartHour = START_HOUR;
		mEndHour = END_HOUR;
	}

	public void setupRepeatingAlarm() {
		setupRepeatingAlarm(ALARM_INTERVAL);
	}

	public void setupRepeatingAlarm(long intervalInMilsec) {
		setupRepeatingAlarm(intervalInMilsec, intervalInMilsec);
	}

	public void setupRepeatingAlarm(long triggerAfterMilisec,
			long intervalInMilsec) {
		Log.v(LOGTAG, "setupAlarm trigger after : " + intervalInMilsec + "ms");

		// Elapsed realtime counts from boot, so wall-clock changes do not move this alarm.
		long triggerTime = SystemClock.elapsedRealtime() + triggerAfterMilisec;
		mAlarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME,
				triggerTime,
				intervalInMilsec, mAction);
	}

	public void cancelAlarm() {
		Log.v(LOGTAG, "cancelAlarm");
		mAlarmManager.cancel(mAction);
	}

	public void setupAlarmAt(long time) {
		Log.v(LOGTAG, "setupAlarm trigger at : "
				+ new Date(time).toLocaleString());
		// RTC takes a wall-clock time in ms since the epoch and does not wake a sleeping device.
		mAlarmManager.set(AlarmManager.RTC, time, mAction);
	}

	public void setAlarmParameter(int startHour, int endHour) {
		this.mStartHour = startHour;
		this.mEndHour = endHour;
	}

	public long getNextRandAlarmTime() {
		return getNextRandAlarmTime(0, 0);
	}

	public long getNextRandAlarmTime(long dMilsec) {
		return getNextRandAlarmTime(dMilsec, 0);
	}

	public long getNextRandAlarmTime(boolean forceNextDay) {
		return getNextRandAlarmTime(0, forceNextDay ? 1 : 0);
	}

	public long getNextRandAlarmTime(int nDelayDays) {
		return getNextRandAlarmTime(0, nDelayDays);
	}

	public long getNextRandAlarmTime(long dMilsec, int nDelayDays) {

		Date date = new Date(System.currentTimeMillis() + dMilsec);
		int nHour = date.getHours();

		// Window length in ms. Adding 24 before the modulo lets a window cross midnight: start 22
		// and end 2 give 4 h, while start 20 and end 22 give 2 h. Equal hours give 0, which makes
		// the modulo in randomPeriod throw ArithmeticException.
		long timePeriod = ((mEndHour + 24) - mStartHour) % 24 * 60 * 60 * 1000;
		long timeFromTargetToTomorrow = 24 * 60 * 60 * 1000;

		// Today's window is used only when there is no day delay and the current hour is before
		// the start. For example, at 21:00 with a 20 to 22 window the result lands tomorrow
		// between 20:00 and 22:00, and with nDelayDays 3 it lands three days out.
		if (nDelayDays == 0 && nHour < mStartHour) {
			return randomPeriod(date, mStartHour, timePeriod);
		}
		// once today's period has begun, the next slot is on a later day
		long delayTime = timeFromTargetToTomorrow * (nDelayDays == 0 ? 1 : nDelayDays);
		return randomPeriod(date, mStartHour, timePeriod) + delayTime;
	}

	public void setupNextRandAlarm() {
		setupAlarmAt(getNextRandAlarmTime());
	}

	public long setupNextRandAlarmForTest() {
		return setupNextRandAlarmForTest(0);
	}

	public long setupNextRandAlarmForTest(long dMilsec) {
		// A 10 second window, so the test alarm comes right at the start hour.
		final long timePeriod = 10000;

		Date date = new Date(System.currentTimeMillis() + dMilsec);
		int nHour = date.getHours();
		long time;
		if (nHour < mStartHour) {
			time = randomPeriod(date, mStartHour, timePeriod);
		} else {
			time = (1000L * 60 * 60 * 24)
					+ randomPeriod(date, mStartHour, timePeriod);
		}

		setupAlarmAt(time);
		return time;
	}

	public void setupNoCheckNextAlarm(int ms) {
		Date date = new Date();
		setupAlarmAt(date.getTime() + ms);
	}

	public void setupNextAlarm() {
		long nextTime = calcNextTimeToRequest();
		setupAlarmAt(nextTime);
	}

	private long calcNextTimeToRequest() {
		final Date now = new Date();
		final long timeInMilsec = now.getTime();
		final Date nextTime = new Date(timeInMilsec + ALARM_INTERVAL);

		// A random time in the fixed window is used only when now is before START_HOUR and one
		// interval later reaches END_HOUR. Otherwise the next request is one interval ahead.
		if (isBeforeSpecifiedPeriod(now) && isAfterSpecifiedPeriod(nextTime)) {
			return randomPeriod(now);
		} else {
			return timeInMilsec + ALARM_INTERVAL;
		}
	}

	public boolean isInSpecifiedPeriod(Date time) {
		int hour = time.getHours();
		// True for hours in [START_HOUR, END_HOUR), using the class constants rather than the
		// values from setAlarmParameter.
		return !(hour < START_HOUR || END_HOUR <= hour);
	}

	private boolean isBeforeSpecifiedPeriod(Date time) {
		int hour = time.getHours();
		return hour < START_HOUR;
	}

	private boolean isAfterSpecifiedPeriod(Date time) {
		int hour = time.getHours();
		return END_HOUR <= hour;
	}

	private long randomPeriod(Date time) {
		return randomPeriod(time, START_HOUR, SPECIFIED_PERIOD);
	}

	private long randomPeriod(Date time, int nStartHour, long timePeriod) {
		// Moves the given Date to the start hour of its own day, changing the caller's object;
		// milliseconds are left as they were.
		time.setHours(nStartHour);
		time.setMinutes(0);
		time.setSeconds(0);

		Random random = new Random();
		// The modulo keeps the offset below timePeriod.
		long offset = Math.abs(random.nextLong()) % timePeriod;

		return time.getTime() + offset;
	}
};
