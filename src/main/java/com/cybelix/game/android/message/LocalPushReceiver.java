/*
 * Handles the broadcasts raised when a local notification is tapped or dismissed, launching the
 * app on a tap and only logging a dismissal.
 */
package com.cybelix.game.android.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class LocalPushReceiver extends BroadcastReceiver {
	private static final String TAG = "LocalPushReceiver";
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i(TAG,intent.getAction());
		Log.i(TAG,"msg:" +  intent.getStringExtra("msg"));
		// Action names are built from the package name, matching those that LocalPushService and
		// NotificationController create.
		if(intent.getAction().equals(context.getPackageName()+".clickPush"))
		{
			if(intent.getStringExtra("msg").equals("ClickToLanch"))
			{
				String sPackageName =context.getPackageName();//要跳轉的程式包名
				Log.i(TAG,sPackageName);

				Intent LaunchIntent = context.getPackageManager().
						getLaunchIntentForPackage(sPackageName);

				// Needed because this starts an activity from a receiver context rather than from
				// an activity.
				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(LaunchIntent);

				Log.i(TAG,"track lanch notice info");
			}
		}
		else if(intent.getAction().equals(context.getPackageName()+".deletePush"))
		{
			Log.i(TAG,"track delete notice info");
		}
	}
}
