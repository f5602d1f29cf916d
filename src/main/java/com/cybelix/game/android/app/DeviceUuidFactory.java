/*
 * Produces two device identifiers, kept in static fields shared by every instance and saved to a
 * private preferences file so they stay the same across launches. The first construction loads
 * them from preferences or, on first run, derives them from ANDROID_ID and the telephony device
 * id, with a random UUID as a last resort.
 */
package com.cybelix.game.android.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUuidFactory {
	protected static final String PREFS_FILE = "device_id.xml";
	protected static final String PREFS_DEVICE_ID = "device_id";
	protected static final String PREFS_ANDROID_ID = "android_id";
	protected static String device_id = null;
	protected static String android_id = null;

    public DeviceUuidFactory(Context context) {
      // Rechecked inside the lock after reading preferences, so concurrent first constructions
      // reuse saved values instead of deriving new ones.
      if (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(android_id)) {
        synchronized (DeviceUuidFactory.class) {
          final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
          device_id = prefs.getString(PREFS_DEVICE_ID, null);
          android_id = prefs.getString(PREFS_ANDROID_ID,null);
          if (TextUtils.isEmpty(device_id) || TextUtils.isEmpty(android_id)) {
            android_id = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID); 
    		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		device_id = telephonyManager.getDeviceId();
    		// This ANDROID_ID value is shared by many devices and cannot identify one
    		if(TextUtils.isEmpty(android_id) || "9774d56d682e549c".equals(android_id)) {
    			// Uses the device id, or a random UUID when there is none, so android_id is
    			// non-empty after this.
    			if(TextUtils.isEmpty(device_id) ) {
    				android_id = UUID.randomUUID().toString();
    			}
    			else {
    				android_id = device_id;
    			}
    		}
    		// Reuses android_id when telephony gave none, so both values are non-empty before
    		// saving.
    		if(TextUtils.isEmpty(device_id)) {
    			device_id = android_id;
    		}
            prefs.edit().putString(PREFS_DEVICE_ID, device_id).commit();
            prefs.edit().putString(PREFS_ANDROID_ID, android_id).commit();
          }
        }
      }
    }
    public String getDeviceId() {
		return device_id;
    }
    public String getAndroidId() {
    	return android_id;
    }
}
