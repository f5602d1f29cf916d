/*
 * Static checks used around payment: whether the manifest declares five required permissions,
 * whether a requested pay channel type is in the supported list, and whether the caller runs on a
 * thread named main. The static initializer fills both lists once.
 */
package com.bramelio.plugin.permission;

import android.app.Activity;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class PermissionChecker {
	
	//需要的权限集合
	private static ArrayList requiredPermissions = new ArrayList();

	//支持的支付渠道类型
	private static ArrayList payChannelTypes = new ArrayList();

	//初始化默认的权限和支付渠道类型
	static {
		requiredPermissions.add("android.permission.INTERNET");
		requiredPermissions.add("android.permission.ACCESS_NETWORK_STATE");
		requiredPermissions.add("android.permission.CHANGE_NETWORK_STATE");
		requiredPermissions.add("android.permission.READ_PHONE_STATE");
		requiredPermissions.add("android.permission.ACCESS_WIFI_STATE");

		payChannelTypes.add("13");
	}

	//检查是否声明了全部所需的权限
	public static boolean hasRequiredPermissions(Activity activity) {
		boolean b = false;

		try {
			// GET_PERMISSIONS asks the package manager to fill requestedPermissions. If the app declares
			// none, the array is null and the loop throws, so the method returns false.
			String[] requestedPermissions = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			Iterator iterator = requiredPermissions.iterator();
			// The break makes each required permission count at most once; declaring four of the
			// five gives 4, not 5, so the result is false.
			int matched = 0;

			while (iterator.hasNext()) {
				String permission = (String) iterator.next();
				for (String requested : requestedPermissions) {
					// Names are compared ignoring case.
					if (requested.equalsIgnoreCase(permission)) {
						matched += 1;
						break;
					}
				}
			}
			return matched == requiredPermissions.size();
		} catch (Exception e) {
		}

		return b;
	}

	public static boolean isPayChannelSupported(HashMap map) {
		boolean b = true;
		// A map without payChannelType is accepted; with it, the value must be a String equal to
		// "13", the only entry in payChannelTypes.
		if (map.containsKey("payChannelType")) {
			String str = (String) map.get("payChannelType");
			b = payChannelTypes.contains(str);
		}
		return b;
	}

	public static boolean isMainThread() {
		// Decided by the thread name alone, ignoring case.
		return Thread.currentThread().getName().equalsIgnoreCase("main");
	}

}
