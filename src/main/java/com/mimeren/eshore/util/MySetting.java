/*
 * Keeps the app's update-related settings in one private SharedPreferences file, reached through a
 * process-wide singleton. A counter of remaining "often used" app updates starts at 4 and drops by
 * one per reduceOnceOftenUseUpdate; the first drop schedules a one-shot alarm 24 hours later that
 * starts the app's reset service, and a stored flag stops further alarms until setAlarm(false) is
 * called. Every change to the counter through reset or reduce is reported to one weakly held
 * listener. Stored timestamps limit client update checks to one per 12 hours and update reminders
 * to one per 24 hours. The update interval, extra request parameters and force-show flag live only
 * in memory.
 */
package com.mimeren.eshore.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 设置管理器
 */
public class MySetting {
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; also the starting value of mUploadInterval.
     */
    public static final long NOTIFY_APP_UPDATE_INTERVAL_MS = 1000 * 60 * 60 * 24;
    /**
     * Value the counter is reset to, and the value read back before anything has been stored.
     */
    private static final int DEFAULT_OFTEN_USE_NUMBER = 4;

    private static final String TAG = MySetting.class.getSimpleName();
    private static final String OFTEN_UPDATE_NUMBER = "update_often_use"; // 常用升级次数
    /**
     * Key of the boolean that records a pending reset alarm, so repeated decrements schedule only
     * one alarm.
     */
    private static final String OFTEN_UPDATE_ALARM = "set_alarm";
    /**
     * Holds the ids joined by ':' as written by saveOftenUseApps.
     */
    private static final String KEY_OFTEN_USE_APPS="often_use_update_apps";//常用应用列表
    /**
     * 常用升级次数的重置间隔时间
     */
    private static final long OFTEN_USE_RESET_TIME_INTERVAL = 1000 * 60 * 60 * 24L;

    private static final String SETTINGS_PREF = "CtAppStoreSettings.pref";

    private static volatile MySetting sInstance;
    private Context mContext;
    private SharedPreferences mPrefs;

    /**
     * Built on the first setResetAlarm that schedules and reused after that.
     */
    private PendingIntent mAction;
    private AlarmManager mAlarmManager;
    /**
     * Weak, so the singleton does not keep the listener alive; only the most recently registered
     * listener is kept.
     */
    private WeakReference<OftenUseAppChangeListener> mOftenUseAppChangeListener;
    /**
     * Public and static, so any code can change it; setAnalysisForceShowFiled writes the same
     * field.
     */
    public static volatile boolean mEnableAnalysisForceShowFiled = false;
    /** 最小检查版本更新的时间间隔 */
    private static final long MIN_AUTO_CHECK_CLIENT_UPDATE_TIME = 1000 * 60 * 60 * 12L;

    /** 最小提醒版本更新的时间间隔 */
    private static final long MIN_NOTIFY_CLIENT_UPDATE_TIME = 1000 * 60 * 60 * 24L;

    /**
     * Last check time in epoch milliseconds, read by shouldCheckClientUpdate.
     */
    public static final String PREF_AUTO_CHECK_CLIENT_UPDATE_TIME = "auto_check_client_update_time";
    public static final String PREF_NOTIFY_CLIENT_UPDATE_TIME = "notify_client_update_time";
    
	/** 客户端自然时间的更新间隔 */
	private volatile long mUploadInterval = NOTIFY_APP_UPDATE_INTERVAL_MS;
    /**
     * The caller's list object is stored as given, and getExtraParams hands back that same object.
     */
    private volatile ArrayList<BasicNameValuePair> mExtraParams;
	private boolean mForceShowUpdateNotification;//设置当前是否需要被强制显示

	private MySetting(Context context) {
		// The application context is kept so the long-lived singleton holds no Activity.
		mContext = context.getApplicationContext();
		mPrefs = mContext.getSharedPreferences(SETTINGS_PREF, Context.MODE_PRIVATE);
	}

	/**
	 * Double-checked locking on the class; correct only because sInstance is volatile. The first
	 * caller's context fixes the preferences for the whole process.
	 */
	public static MySetting getInstance(Context context) {
		if (sInstance == null) {
			synchronized (MySetting.class) {
				if (sInstance == null) {
					sInstance = new MySetting(context);
				}
			}
		}

		return sInstance;
	}

	/**
	 * 获取常用应用的升级剩余次数
	 */
	public int getOftenUseUpdateNum() {
		return mPrefs.getInt(OFTEN_UPDATE_NUMBER, DEFAULT_OFTEN_USE_NUMBER);
	}

	/**
	 * 重置常用应用的升级次数
	 */
	public void resetOftenUseUpdateNum() {
		putOftenUseUpdateNum(DEFAULT_OFTEN_USE_NUMBER);
		notifyListener();
	}

	public void setOftenUseAppsListener(OftenUseAppChangeListener listener) {
		if (listener != null) {
			// A null listener is ignored and the earlier one stays registered.
			mOftenUseAppChangeListener = new WeakReference<OftenUseAppChangeListener>(listener);
		}
	}

	public void notifyListener() {
		// Does nothing when no listener was set or it has been garbage collected.
		if (mOftenUseAppChangeListener != null && mOftenUseAppChangeListener.get() != null) {
			mOftenUseAppChangeListener.get().onOftenUseAppChanged();
		}
	}

	/**
	 * 减少一次常用应用的升级次数，并设置重置闹钟
	 */
	public void reduceOnceOftenUseUpdate() {
		int num = getOftenUseUpdateNum();
		// The count never goes below 0; at 0 the stored value is left as is.
		if (num > 0) {
			num--;
			putOftenUseUpdateNum(num);
		}
		// Runs even when the count was already 0, so an alarm can still be scheduled.
		setResetAlarm();
		notifyListener();
	}

	/**
	 * 修改常用应用的升级次数
	 *
	 * @param num
	 */
	public void putOftenUseUpdateNum(int num) {
		mPrefs.edit().putInt(OFTEN_UPDATE_NUMBER, num).commit();
	}

	public boolean hasSetAlarm() {
		return mPrefs.getBoolean(OFTEN_UPDATE_ALARM, false);
	}

	public void setAlarm(boolean isSet) {
		mPrefs.edit().putBoolean(OFTEN_UPDATE_ALARM, isSet).commit();
	}

	public void setResetAlarm() {
		// Once the flag is true, nothing is scheduled until setAlarm(false) clears it.
		if (!hasSetAlarm()) {
			if (mAlarmManager == null) {
				mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			}
			if (mAction == null) {
				Intent i = new Intent();
				// The service class name is the package name plus ".service.OftenUseResetService"
				// and must exist in the app.
				i.setClassName(mContext, mContext.getPackageName() + ".service.OftenUseResetService");
				mAction = PendingIntent.getService(mContext, 0, i, 0);
			}
			// RTC uses wall-clock time and does not wake the device; a call at 10:00 schedules the
			// service for 10:00 the next day or later.
			mAlarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + OFTEN_USE_RESET_TIME_INTERVAL, mAction);
			setAlarm(true);
		}
	}

	/**
	 * 是否在常用升级的应用名单中
	 *
	 * @param appId
	 */
	public boolean isOftenUseApps(String appId) {
		boolean isOftenUseApp=false;
		if(!TextUtils.isEmpty(appId)){
			String  oftenUseApps=mPrefs.getString(KEY_OFTEN_USE_APPS, "");// 常用应用列表
			LogUtil.i(TAG, "check appId is # " +appId);
			LogUtil.i(TAG, "oftenUseApps is # "+oftenUseApps);
			if(!TextUtils.isEmpty(oftenUseApps)){
				// For stored "a:b:c", checking "B" returns true because ids are compared
				// case-insensitively.
				String [] oftenUseAppIDs=oftenUseApps.split(":");
				for(String oftenUseApp:oftenUseAppIDs){
					if (appId.equalsIgnoreCase(oftenUseApp)) {
						isOftenUseApp=true;
						break;
					}
				}
			}
		}
		return isOftenUseApp;
	}
	
	/**
	 * 保存常用应用表,格式:a:b:c
	 */
	public void saveOftenUseApps(ArrayList<String> oftenUseAppIds) {
		// A null or empty list leaves the stored list unchanged, so it cannot be cleared this way.
		if(oftenUseAppIds==null||oftenUseAppIds.size()==0){
			return;
		}
		StringBuilder sb=new StringBuilder(); // 添加常用应用里面所有的id
		for (String app : oftenUseAppIds){
			sb.append(app).append(":"); // 添加常用更新的app
		}
		// Removes the trailing colon: [a, b] becomes "a:b".
		sb.setLength(sb.length() - 1);//去掉最后一个冒号
		mPrefs.edit().putString(KEY_OFTEN_USE_APPS, sb.toString()).commit();
	}

 
	/**
	 * 判断是否需要启动自动检查更新的动作
	 */
	public boolean shouldCheckClientUpdate() {
		long lastTime = mPrefs.getLong(PREF_AUTO_CHECK_CLIENT_UPDATE_TIME, 0L);
		long now = System.currentTimeMillis();
		// With no stored time lastTime is 0, so the first call returns true; Math.abs also returns
		// true when the clock has moved back more than 12 hours.
		return Math.abs(now - lastTime) > MIN_AUTO_CHECK_CLIENT_UPDATE_TIME;
	}

	/**
	 * 记录检查版本更新的时间
	 */
	public void setCheckClientUpdateTime() {
		mPrefs.edit().putLong(PREF_AUTO_CHECK_CLIENT_UPDATE_TIME, System.currentTimeMillis())
				.commit();
	}

	/**
	 * 判断是否需要提示有版本更新
	 */
	public boolean shouldNotifyClientUpdate() {
		long lastTime = mPrefs.getLong(PREF_NOTIFY_CLIENT_UPDATE_TIME, 0L);
		long now = System.currentTimeMillis();
		// Same rule as shouldCheckClientUpdate, with a 24-hour gap.
		return Math.abs(now - lastTime) > MIN_NOTIFY_CLIENT_UPDATE_TIME;
	}

	/**
	 * 记录最近一次提醒版本更新的时间
	 */
	public void setNotifyClientUpdateTime() {
		mPrefs.edit().putLong(PREF_NOTIFY_CLIENT_UPDATE_TIME, System.currentTimeMillis()).commit();
	}
	
    /**
     * @return 客户端自然时间的更新间隔
     */
    public long getUpdateInterval() {
    	return mUploadInterval;
    }

    /**
     * 设置客户端自然更新的间隔
     * 
     * @param updateInterval 更新间隔
     */
    public void setUpdateInterval(long updateInterval) {
    	// Not validated and not saved, so it returns to one day when the process restarts.
    	mUploadInterval = updateInterval;
    }
    
    /**
     * 设置检查更新请求的额外参数
     * 
     * @param params 参数
     */
    public void setExtraBasicNameValuePairsForUpdate2(ArrayList<BasicNameValuePair> params) {
        if (params != null) {
            // Null is ignored, so once set the parameters cannot be cleared through this method.
            mExtraParams = params;
        }
    }
    
    /**
     * @return 额外的参数
     */
    public ArrayList<BasicNameValuePair> getExtraParams() {
    	return mExtraParams;
    }
    
    /**
     * app更新的监听器
     *
     */
	public interface OftenUseAppChangeListener {
		public void onOftenUseAppChanged();
	}

	/**
	 * 开启 force_show 字段的解析
	 *
	 * @param analysis == true为解析此字段，否则不解析
	 */
    public final void setAnalysisForceShowFiled(boolean analysis){
    	mEnableAnalysisForceShowFiled = analysis;
    }
    

    /**
     * 设置当前是否需要强制显示更新通知栏
     * @param enbale==true为强制 显示,否则不强制显示
     */
	public void setForceShowUpdateNotification(boolean enbale) {
		mForceShowUpdateNotification = enbale;
	}

	public boolean isForceShowUpdateNotification() {
		return mForceShowUpdateNotification;
	}
    
}
