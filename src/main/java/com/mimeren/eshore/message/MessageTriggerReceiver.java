/*
 * Starts the message service without forcing it on three broadcasts. On a connectivity change or
 * when the media scanner finishes, it starts only if the network is available; after boot
 * completes, it starts after a 60-second delay. The action string is passed as the source, so the
 * service fetches only if its check interval has elapsed.
 */
package com.mimeren.eshore.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.mimeren.eshore.util.IOUtil;
import com.mimeren.eshore.util.LogUtil;

public class MessageTriggerReceiver extends BroadcastReceiver {
	public static final String MESSAGE_TAG = "push_message";

	@Override
	public void onReceive(final Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (IOUtil.isNetworkAvailable(context)) {
				// force is false, so PushNotificationManager.shouldCheckMessage decides whether
				// anything is fetched.
				PushNotificationManager.start(context, false, ConnectivityManager.CONNECTIVITY_ACTION);
				LogUtil.i(MESSAGE_TAG, "network state change,get push messages");
			}
		} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			// The Handler binds to the thread running onReceive, so the runnable runs there 60,000
			// ms later, without any network check.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					PushNotificationManager.start(context, false, Intent.ACTION_BOOT_COMPLETED);
					LogUtil.i(MESSAGE_TAG, "boot completed,get push messages");
				}
			}, 60000L);

		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			if (IOUtil.isNetworkAvailable(context)) {
				PushNotificationManager.start(context, false, Intent.ACTION_MEDIA_SCANNER_FINISHED);
				LogUtil.i(MESSAGE_TAG, "scanner finished,get push messages");
			}

		}
	}

}
