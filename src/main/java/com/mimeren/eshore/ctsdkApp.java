/*
 * Application subclass whose onCreate only runs the default platform startup.
 */
package com.mimeren.eshore;

import android.app.Application;

public class ctsdkApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
