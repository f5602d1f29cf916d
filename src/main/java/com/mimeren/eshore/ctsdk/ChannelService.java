/*
 * Receives intents with a "channel_name" extra, saves a non-empty value through PackageInfoUtil
 * and then kills its own process so the next start reads the saved channel; empty or missing
 * values are only logged.
 */
package com.mimeren.eshore.ctsdk;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.mimeren.eshore.util.LogUtil;
import com.mimeren.eshore.util.PackageInfoUtil;

/**
 * Service to handle intents fired from applications.
 * <p/>
 * Saves a received channel name and restarts the process.
 */
public class ChannelService extends IntentService {
	public static final String TAG = "ChannelService";

	public ChannelService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String channelName = intent.getStringExtra("channel_name");
		if (!TextUtils.isEmpty(channelName)){
			PackageInfoUtil.saveAppChannel(getApplicationContext(), channelName);
			LogUtil.d(TAG, "change channel name received: " + channelName + ", save it and restart the process");
			// killProcess ends the process at once, so the save above must come first.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			LogUtil.i(TAG, "invalid channel name received: " + channelName);
		}
	}
}
