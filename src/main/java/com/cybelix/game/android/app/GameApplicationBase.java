/*
 * Initializes process-wide services when the application starts: logging, the shared AppContext
 * and AppConfig, then the push SDK. The order matters because initCtsdk reads and writes
 * AppConfig, and GameActivityBase's field initializers also read it, so AppConfig.init must come
 * first.
 */
package com.cybelix.game.android.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mimeren.eshore.ctsdk.Ctsdk;
import com.mimeren.eshore.message.AlarmController;
import com.mimeren.eshore.util.Constants;
import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.utils.Log;

public class GameApplicationBase extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// debuggable() returns false, so logging is initialized in non-debug mode.
		Log.init(this, debuggable());
		AppContext.init(this);
		AppConfig.init(this);
		initBeluga(getApplicationContext());
		initCtsdk(getApplicationContext());
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	private boolean debuggable() {
		return false;
	}

	private void initCtsdk(Context context) {

		CommonSettings commonSettings = CommonSettings.getSharedInstance();
		String pushAppId = commonSettings.getPushNotificationAppId();
		// Without a push app id the push SDK is left unconfigured.
		if (TextUtils.isEmpty(pushAppId)) {
			return;
		}
		// The channel key falls back to the push app id and is saved, so later launches reuse the
		// stored key even if the app id changes.
		String channelKey = AppConfig.getInstance().getValue("ctsdk_api_channel", "");
		if (TextUtils.isEmpty(channelKey)) {
			channelKey = pushAppId;
			AppConfig.getInstance().setValue("ctsdk_api_channel", channelKey);
		}
		Constants.CHANNEL_APP_KEY = channelKey;

		int iconId = context.getResources().getIdentifier(CommonSettings.getSharedInstance().getPushIcon(),
				"drawable",
				context.getPackageName());
		Ctsdk.setNotificationConfig(new Ctsdk.NotificationConfig(context, iconId, "", 0, false));
		Ctsdk.setServerConfig(new Ctsdk.ServerConfig(commonSettings.getPushNotificationUrl(),
											commonSettings.getOpenMarketUpdateUrl(), "", ""));
		int pushAlarmHour = commonSettings.getPushAlarmHour();
		Ctsdk.PushMessagePolicy policy = new Ctsdk.PushMessagePolicy(commonSettings.getPushCheckingInterval(),
				new AlarmController.OpenMarketAlarmStrategy(pushAlarmHour));
		
		Ctsdk.setPushMessagePolicy(policy);
	}
	
	private void initBeluga(Context context){
		String channelId = CommonSettings.getSharedInstance().getChannelId();
		try {
			context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	
}
