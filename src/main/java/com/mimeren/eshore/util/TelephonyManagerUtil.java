/*
 * Caches the TelephonyManager system service in a static field behind a synchronized getter, so it
 * is looked up only on the first call.
 */
package com.mimeren.eshore.util;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * 得到当前TelePhoney的Manager管理类
 */
public class TelephonyManagerUtil {

    private static TelephonyManager sInstance;

    /**
     * 
     * @param context
     * @return 正常为TelePhoney管理类
     */
    public static synchronized TelephonyManager getTelephonyManager(Context context) {
        if (sInstance == null) {
            // A null result is not cached, so a later call tries again.
            sInstance = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return sInstance;
    }
}
