/*
 * After the base onCreate, resolves the class named for each configured payment, kit, login and
 * exit provider. Each found class is registered with PaymentJavaExports, and then its static
 * onSDKInit is called by reflection. The crash reporter is initialised last, and only when an app
 * id is set.
 */
package com.cybelix.game.android.wuhanmajiang;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.cybelix.game.android.app.CommonSettings;
import com.cybelix.game.android.app.GameActivityBase;
import com.cybelix.game.android.app.PaymentSetting;
import com.cybelix.game.android.crashreporter.BuglyWrapper;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.client.payment.PaymentJavaExports;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The game's launcher: registers the payment and kit classes that payment.json names for each configured
 * provider, and initialises them.
 */
public class MainActivity extends GameActivityBase {

	private static final String TAG = "MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonSettings settings = CommonSettings.getSharedInstance();
		PaymentSetting payment = PaymentSetting.getSharedInstance();
		// The map is keyed by class, so a class named by two providers is initialised once, at its
		// first position, with the provider put last. For example, payment 3 and login 7 sharing a
		// class call onSDKInit with 7.
		Map<Class<?>, Integer> registered = new LinkedHashMap<Class<?>, Integer>();
		int[] payments = settings.getProvidersPayment();
		if (payments != null) {
			for (int provider : payments) {
				Class<?> cls = findClass(payment.getPaymentClassName(provider));
				if (cls != null) {
					PaymentJavaExports.addPaymentListener(provider, cls);
					registered.put(cls, provider);
				}
			}
		}
		int[] kits = settings.getProvidersKit();
		int[] others = { settings.getProviderLogin(), settings.getProviderExit() };
		// Kit, login and exit providers all resolve through getLoginClassName. A missing kit array
		// counts as empty, and providers of 0 or below are skipped.
		for (int[] providers : new int[][] { kits != null ? kits : new int[0], others }) {
			for (int provider : providers) {
				Class<?> cls = provider > 0 ? findClass(payment.getLoginClassName(provider)) : null;
				if (cls != null) {
					PaymentJavaExports.addKitListener(provider, cls);
					registered.put(cls, provider);
				}
			}
		}
		for (Map.Entry<Class<?>, Integer> entry : registered.entrySet()) {
			try {
				// getMethod finds only public methods. A null target means an instance method
				// fails; that failure is logged like any other, and the next class still runs.
				entry.getKey().getMethod("onSDKInit", int.class, Activity.class).invoke(null, entry.getValue(), this);
			} catch (NoSuchMethodException e) {
				// this provider needs no initialisation
			} catch (Exception e) {
				Log.e(TAG, e);
			}
		}
		if (!TextUtils.isEmpty(settings.getBuglyAppid())) {
			BuglyWrapper.onSDKInit(0, this);
		}
	}

	private static Class<?> findClass(String className) {
		if (TextUtils.isEmpty(className)) {
			return null;
		}
		try {
			// Class.forName also runs the class's static initialisers, so they run here, before
			// registration.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			Log.e(TAG, e);
			return null;
		}
	}
}
