/*
 * The strategy field is static, so it applies to every controller in the process.
 * setAlarmStrategy(null) restores the parent's default scheduling.
 */
package com.mimeren.eshore.message;

import android.app.PendingIntent;
import android.content.Context;

import com.mimeren.eshore.util.LogUtil;

import java.util.Calendar;
import java.util.Random;

/**
 * 推送轮询的闹钟：设置了 AlarmStrategy 时按策略定下次时间，否则用父类的默认间隔
 */
public class AlarmController extends com.cybelix.game.android.message.AlarmController {
	private static final String TAG = "AlarmController";

	private static AlarmStrategy sAlarmStrategy;

	public interface AlarmStrategy {
		long getNextAlarmTime(long now);
	}

	public static void setAlarmStrategy(AlarmStrategy strategy) {
		sAlarmStrategy = strategy;
	}

	/**
	 * @param special 调用方总是传 null，不使用
	 */
	public AlarmController(Context context, PendingIntent action, PendingIntent special) {
		super(context, action);
	}

	@Override
	public void setupNextAlarm() {
		// The field is read once into a local, so a concurrent setAlarmStrategy cannot swap it
		// between the null check and the call.
		AlarmStrategy strategy = sAlarmStrategy;
		if (strategy != null) {
			setupAlarmAt(strategy.getNextAlarmTime(System.currentTimeMillis()));
		} else {
			super.setupNextAlarm();
		}
	}

	/**
	 * 每天在 hourOfDay 这个小时内随机一个时间点：今天还没到就是今天，否则明天
	 */
	public static class OpenMarketAlarmStrategy implements AlarmStrategy {
		private static final long HOUR = 60L * 60 * 1000;
		private final int mHourOfDay;

		public OpenMarketAlarmStrategy(int hourOfDay) {
			// hourOfDay is taken as a 24-hour Calendar hour in the device's default time zone.
			mHourOfDay = hourOfDay;
		}

		@Override
		public long getNextAlarmTime(long now) {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(now);
			calendar.set(Calendar.HOUR_OF_DAY, mHourOfDay);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			calendar.set(Calendar.MILLISECOND, 0);
			// Example with hourOfDay 9: at 10:30, today's 9:00 has passed, so the base becomes
			// 9:00 tomorrow. At 8:00 it stays today, and at exactly 9:00:00.000 it also moves to
			// tomorrow.
			if (calendar.getTimeInMillis() <= now) {
				calendar.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Adds a random offset in [0, 1 hour), so the alarm falls between 9:00 and 9:59:59.999
			// for hour 9.
			long time = calendar.getTimeInMillis() + (long) (new Random().nextDouble() * HOUR);
			LogUtil.d(TAG, "next alarm at " + time);
			return time;
		}
	}
}
