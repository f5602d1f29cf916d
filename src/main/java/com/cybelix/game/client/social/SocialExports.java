/*
 * Exposes static entry points for sharing, login and the WPA calls, resolving most targets at run
 * time by class name. Class names come from PaymentSetting keyed by provider, or from
 * socialSDKClassMap keyed by platform. The named class is loaded by reflection and either started
 * as an activity or has a static method invoked with the current GameActivityBase instance. Except
 * for shareUrl, each call wraps its work in a Runnable scheduled through UIThread.runDelayed with
 * a delay of 50. Failures are caught and printed rather than thrown.
 */
package com.cybelix.game.client.social;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SocialExports {	

	private final static String TAG = SocialExports.class.getSimpleName();
	
	/**
	 * Maps a platform code to the name of the activity class that login starts; a platform with no
	 * entry makes the lookup return null.
	 */
	private static Map<Integer, String> socialSDKClassMap = new HashMap<Integer, String>();
	
	public static void shareText(final int platform, String title, final String message, String picPath) {
		Runnable runnable = new Runnable() {
			public void run() {
				Activity activity = GameActivityBase.getInstance();
				switch (platform) {
				case LoginManager.SMS: {
					Uri uri = Uri.parse("smsto:");
					Intent it = new Intent(Intent.ACTION_SENDTO, uri);
					it.putExtra("sms_body", message);
					// Starting the intent only when some activity resolves it avoids an
					// ActivityNotFoundException on devices with no SMS handler.
					if (it.resolveActivity(activity.getPackageManager()) != null) {
						activity.startActivity(it);
					}
					break;
				}
				default:
					// Every platform other than SMS is only logged, and nothing is shared.
					Log.e(TAG, "can't support platform login type:" + platform);
					break;
				}
			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void shareUrl(String url, String title, String description,
			String picPath, int type) {
		// Unlike the other entry points, this loop runs on the calling thread, not inside a
		// scheduled Runnable.
		int[] kitProviders = CommonSettings.getSharedInstance()
				.getProvidersKit();

		for (int provider : kitProviders) {
			String className = PaymentSetting.getSharedInstance().getShareClassName(provider);
			String params = String.format(Locale.CHINA,
					"provider:%d, className:%s.",
					provider, className);
			// Providers without a share class are skipped; the params text is built only for the
			// debug log below.
			if (TextUtils.isEmpty(className))
				continue;

			try {
				Class<?> clientClazz = Class.forName(className);
				// The target must declare a public static onShare(Activity, String, String,
				// String, String, int), since it is invoked with a null receiver.
				Method method = clientClazz.getMethod("onShare",
						new Class[] { Activity.class, String.class, String.class,
							String.class, String.class, int.class });
				Activity activity = GameActivityBase.getInstance();
				method.invoke(null, activity, url, title, description, picPath, type);

				Log.d(TAG, "onShare " + params);

			} catch (Exception e) {
				// Catching inside the loop means one failing provider does not stop the remaining
				// providers from being tried.
				e.printStackTrace();
			}
		}
	}
	
	public static void login(final int platform) {
		Runnable runnable = new Runnable() {
			public void run() {

				try {
					String socialSDKStr = socialSDKClassMap.get(platform);
					
					// With no map entry the name is null, Class.forName throws, and the catch
					// below prints it, so login then does nothing.
					Class<?> clazz = Class.forName(socialSDKStr);
							
					Context context = GameActivityBase.getInstance();
					// The loaded class is started as an activity, so it must be an Activity
					// subclass declared in the manifest.
					Intent intent = new Intent(context, clazz);
					GameActivityBase.getInstance().startActivity(intent);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void startWPA(final String uin, final int provider) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// Each WPA entry point follows this pattern: the provider selects a class name
					// from PaymentSetting, and that class must declare a public static method of
					// the called name taking (String, int, Activity).
					String startWPAClassName = PaymentSetting.getSharedInstance().getStartWPAClassName(provider);
					Log.d(TAG, "startWPA:" + startWPAClassName);
					Class<?> clientClazz = Class.forName(startWPAClassName);
					Method method = clientClazz.getMethod("startWPA",
							new Class[] { String.class, int.class, Activity.class });
					Activity activity = GameActivityBase.getInstance();
					method.invoke(null, uin, provider, activity);
					Log.d(TAG, "startWPA:" + uin + ";provider:" + Integer.toString(provider));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void startWPAGroup(final String wpaGroupKey, final int provider) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					String startWPAGroupClassName = PaymentSetting.getSharedInstance().getStartWPAGroupClassName(provider);
					Log.d(TAG, "startWPAGroup:" + startWPAGroupClassName);
					Class<?> clientClazz = Class.forName(startWPAGroupClassName);
					Method method = clientClazz.getMethod("startWPAGroup",
							new Class[] { String.class, int.class, Activity.class });
					Activity activity = GameActivityBase.getInstance();
					method.invoke(null, wpaGroupKey, provider, activity);
					Log.d(TAG, "startWPAGroup:" + wpaGroupKey + ";provider:" + Integer.toString(provider));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		UIThread.runDelayed(runnable, 50);
	}

	public static void getWPAUserOnlineState(final String uin, final int provider) {
		Runnable runnable = new Runnable() {
			public void run() {
				try {
					// The class name here comes from getWPAUserOnlineState, while the method
					// invoked on it is onGetWPAUserOnlineState.
					String getWPAUserOnlineStateClassName = PaymentSetting.getSharedInstance().getWPAUserOnlineState(provider);
					Log.d(TAG, "onGetWPAUserOnlineState:" + getWPAUserOnlineStateClassName);
					Class<?> clientClazz = Class.forName(getWPAUserOnlineStateClassName);
					Method method = clientClazz.getMethod("onGetWPAUserOnlineState",
							new Class[] { String.class, int.class, Activity.class });
					Activity activity = GameActivityBase.getInstance();
					method.invoke(null, uin, provider, activity);
					Log.d(TAG, "onGetWPAUserOnlineState:" + uin + ";provider:" + Integer.toString(provider));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};

		UIThread.runDelayed(runnable, 50);
	}
	
	
}
