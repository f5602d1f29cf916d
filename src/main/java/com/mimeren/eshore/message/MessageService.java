/*
 * Runs one background message check per start request. When push is enabled, each start command
 * reschedules the wake-up alarm on one thread. On another thread it fetches messages newer than
 * the last stored message time, stores them, and executes commands for the new ones. The service
 * then stops itself. Creating the service also registers a process-wide screen on/off receiver
 * that forwards to LaunchedAppManager, and reports the current screen-off state once so that
 * manager starts from the real state.
 */
package com.mimeren.eshore.message;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.mimeren.eshore.apps.AppsManager;
import com.mimeren.eshore.apps.BaseAppInfo;
import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.message.model.Command;
import com.mimeren.eshore.message.model.Message;
import com.mimeren.eshore.message.service.WebServiceClient;
import com.mimeren.eshore.util.Constants;
import com.mimeren.eshore.util.LogUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageService extends Service {
	private static final String LOG_TAG = "MessageService";

	public static final String EXTRA_FORCE = "force";
	public static final String EXTRA_SOURCE = "extra_source";
	public static final String SOURCE_ALARM = "source_alarm";

	private WebServiceClient mWebServiceClient;
	private PushNotificationManager mPushNotificationManager;
	/**
	 * Non-null only while a check is running. checkMessageAsync starts a thread only when this is
	 * null, and the thread clears it when done, so start commands that arrive mid-check start no
	 * second fetch and their force flag is dropped.
	 */
	private Thread mCheckingMessageThread = null;
	
	private AlarmController mAlarmController;
	private LaunchedAppManager mLaunchedAppManager;
	/**
	 * Static so the receiver is registered at most once per process, even if the service is
	 * created again after stopping itself.
	 */
	private static BroadcastReceiver sScreenReceiver=null;
	
	@Override
	public void onCreate() {
		super.onCreate();

		LogUtil.d(LOG_TAG, "onCreate");
		AppConfiguration.getInstance().initIfNeeded(this);
		mPushNotificationManager = PushNotificationManager.getInstance(this);
		mWebServiceClient = WebServiceClient.getInstance(this);
		// The alarm fires the pending intent from getServicePendingIntent, which restarts this
		// service with EXTRA_SOURCE set to SOURCE_ALARM.
		mAlarmController = new AlarmController(this, getServicePendingIntent(), getSpecialServicePendingIntent());
		mLaunchedAppManager = LaunchedAppManager.getInstance();
		mLaunchedAppManager.initIfNeeded(this);
		
		registerScreenReceiver(getApplicationContext());
		
		// Must come after registration: the receiver only sees later screen changes, so the state
		// at load time is read directly here.
		initScreenState();
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStart(intent, startId);
		LogUtil.d(LOG_TAG, "onStartCommand with flags" + flags);
		// A null intent triggers neither a check nor a stop.
		if (intent != null) {
			// request checking messages here
			if (PushNotificationManager.isPushNotificationEnabled(this)) {
				boolean force = intent.getBooleanExtra(EXTRA_FORCE, false);
				String source = intent.getStringExtra(EXTRA_SOURCE);
				LogUtil.d(LOG_TAG, "onStartCommand force: " + force + "  source: " + source);
				// The alarm is rescheduled before checkMessageAsync runs, so it stays scheduled
				// even when checkMessageAsync stops the service because messages are disabled.
				setNextAlarmAsync();
				checkMessageAsync(force);
			} else {
				// cancel alarm if message service is disabled
				mAlarmController.cancelAlarm();
				stop();
			}
		}
		// If the process is killed, the system does not recreate the service; the next alarm or
		// trigger broadcast starts it again.
		return START_NOT_STICKY;
	}

	private void setNextAlarmAsync() {
		new Thread() {
			public void run() {
				// Cancelling first leaves only the newly set alarm pending.
				mAlarmController.cancelAlarm();
				mAlarmController.setupNextAlarm();
			};
		}.start();
	}

	private void checkMessageAsync(boolean force) {
		// This flag in the C2DM preferences is separate from the autopush setting checked in
		// onStartCommand. Turning either one off stops the service without fetching.
		if (!PushNotificationManager.getInstance(this).isMessageEnable()) {
			LogUtil.d(LOG_TAG, "checkMessageAsync push message has been disabled");
			stop();
			return;
		}
		
		if (mCheckingMessageThread == null) {
			mCheckingMessageThread = new CheckingMessageThread(force);
			mCheckingMessageThread.start();
		}
	}

	private class CheckingMessageThread extends Thread {
		private boolean mForce;
		public CheckingMessageThread(boolean force) {
			mForce = force;
		}

		@Override
		public void run() {
			checkMessage(mForce);
			// Cleared only after checkMessage, which has already called stopSelf.
			mCheckingMessageThread = null;
		}
		
	}

	private void stop() {
		stopSelf();
	}
	
	private PendingIntent getServicePendingIntent() {
		Intent intent = new Intent(this, MessageService.class);
		intent.putExtra(EXTRA_SOURCE, SOURCE_ALARM);
		// Request code 0 and no flags, so repeated calls with this same intent resolve to the same
		// pending intent, which the alarm controller can cancel.
		return PendingIntent.getService(this, 0,  intent, 0);
	}
	
	private PendingIntent getSpecialServicePendingIntent() {
		return null;
	}
	
	private void checkMessage(boolean force) {
		// Force skips the interval test. Example: last check at T, interval 28,500,000 ms; an
		// unforced start at T plus one hour fetches nothing but still stops the service.
		if (force || mPushNotificationManager.shouldCheckMessage()) {
			checkMessageExpanded();
		}
		stop();
	}

	private void checkMessageExpanded() {
		try {
			LogUtil.d(LOG_TAG, "Start checking message...");
			// Asks only for messages after the newest time seen so far, which is 0 before any
			// message has been handled.
			List<Message> messages = mWebServiceClient.getMessages(mPushNotificationManager.getLastMessageTime());
            if (messages != null && messages.size() > 0) {
                LogUtil.d(LOG_TAG, "Receive message " + messages);
                handleMessages(messages);
            } else {
                LogUtil.d(LOG_TAG, "Checking message returned null");
            }
			
			// The check time is also updated when nothing arrives. If getMessages or
			// handleMessages throws, this line is skipped, so shouldCheckMessage stays true for
			// the next start.
			mPushNotificationManager.updateCheckMessageTime();
		} catch (Exception e) {
			LogUtil.i(LOG_TAG, "Retrieve message error" + e);
		}
	}

	private void handleMessages(List<Message> messages) {
		// Example: a batch with times 100 and 250 stores 250, and the next fetch asks from 250. A
		// non-positive maximum keeps the previous value.
		long time = Message.getMaxMessageTime(messages);
		if (time > 0) {
			mPushNotificationManager.setLastMessageTime(time); // this method
																// would modify
																// Shared
																// Preference by
																// writing on
																// disk so try to
																// reduce the
																// number of
																// calling
		}
		// Returns app-update messages plus messages whose IDs were not already in the stored list.
		// The list is saved before any command runs.
		List<Message> newMessages = MessagesStore.getInstance(this).putMessages(messages);
		if (newMessages != null) {
			for (Message message : newMessages) {
				// App-update messages are handed to AppsManager instead of executing a command;
				// the boolean it returns is ignored here.
				if(message.getAction().equalsIgnoreCase(Command.ACTION_APPUPDATELIST)){
					handleAppUpdateMessages(message);
				}else{
					LogUtil.d(LOG_TAG, "handleMessages() receive a push message: " + message);
					// A second de-duplication against the persisted ID set, which survives
					// clearing the message list. IDs below 10000 are never recorded, so they
					// always count as not old.
					if (!MessagesStore.getInstance(this).isOldMessageID(message.getId())) {
						LogUtil.d(LOG_TAG, "handleMessages() going to show this push message");
						message.executeCommand(getBaseContext());
						// Recorded only after the command runs. If executeCommand throws, the
						// catch in checkMessageExpanded ends the loop, so this ID and any
						// remaining messages in the batch are not recorded.
						MessagesStore.getInstance(this).addMessageID(message.getId());
					} else {
						LogUtil.d(LOG_TAG, "handleMessages() not going to show this push message");
					}
				}
			}
		}
	}
	
	private boolean handleAppUpdateMessages(Message message){
		boolean needShowNotification = false;
		JSONObject value = message.getValue();
		if(value != null){
			// optJSONArray yields null when the key is missing or does not hold an array.
			JSONArray appsArray = value.optJSONArray(Constants.getMessageApps());
			List<BaseAppInfo> appUpdateList = BaseAppInfo.parseList(appsArray);
			needShowNotification = AppsManager.getInstance(this).checkAppUpdateChange(appUpdateList);
		}
		
		return needShowNotification;
	}
	//初始化屏幕状态的函数
		private void initScreenState(){
			//初始化屏幕的状态， 因为在onCreate中注册的monitor 只会监听到状态改变的事件
			//但是该服务从应用程序启动开始就一直存在， 因此可能一开始就已经存在了， 所以我们需要在这个service load的时候
			//监测当前屏幕的状态
	        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);  
	        boolean isScreenOn = powerManager.isScreenOn();
	        LogUtil.d(LOG_TAG,"initScreenState isScreenOn: " + isScreenOn);
	        // Only screen-off is forwarded; when the screen is on, LaunchedAppManager is left as
	        // it is.
	        if(!isScreenOn){
	        	mLaunchedAppManager.onScreenOff();
	        }

		}
		
		private void registerScreenReceiver(Context context){
			if (sScreenReceiver==null){
				sScreenReceiver=new ScreenReceiver();
				// 注册screen on、off事件
	   	        IntentFilter filter = new IntentFilter();
	   	        filter.addAction(Intent.ACTION_SCREEN_ON);
	   	        filter.addAction(Intent.ACTION_SCREEN_OFF);
				context.registerReceiver(sScreenReceiver, filter);
				LogUtil.v(LOG_TAG, "register ScreenReceiver");
			}
		}
		
		private static class ScreenReceiver extends BroadcastReceiver {
	   		private static String TAG="ScreenReceiver";
	   	    @Override
	   	    public void onReceive(Context context, Intent intent) {
	   	        // Any other action is ignored.
	   	        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
	   	            LogUtil.v(TAG, "screen on");
	   	            LaunchedAppManager.getInstance().onScreenOn();
	   	        } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
	   	        	LogUtil.v(TAG, "screen off");
	   	        	LaunchedAppManager.getInstance().onScreenOff();
	   	        }
	   	    }
	   	}	

}
