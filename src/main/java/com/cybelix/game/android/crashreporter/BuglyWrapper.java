/*
 * Starts Bugly crash reporting with the application context and the Bugly app id kept in the
 * shared common settings.
 */
package com.cybelix.game.android.crashreporter;

import android.app.Activity;

import com.cybelix.game.android.app.CommonSettings;
import com.tencent.bugly.crashreport.CrashReport;

public class BuglyWrapper {
	public static void onSDKInit(int provider, Activity activity) {
		CrashReport.initCrashReport(activity.getApplicationContext(), CommonSettings.getSharedInstance().getBuglyAppid(), false);
	}
}
