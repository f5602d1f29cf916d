/*
 * Answers device, network, storage and app questions through static lookups, most of them one call
 * to a platform service or helper. Lookups that a refused permission can block catch
 * SecurityException, log it and return an empty string. Package dates fall back to 0 through
 * getPackageInfo. Methods without a Context read the AppContext singleton, so AppContext.init must
 * have run before they are called. Link and launch methods only forward to LinkUtils and AppUtil.
 */
package com.cybelix.game.android.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Process;
import android.os.StatFs;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.cybelix.game.android.AppContext;
import com.cybelix.game.android.AppUtil;
import com.cybelix.game.android.utils.LinkUtils;
import com.cybelix.game.android.utils.Log;
import com.cybelix.game.android.utils.UIThread;
import com.mimeren.eshore.util.SystemInfoUtil;
import com.mimeren.eshore.util.TelephonyManagerUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Locale;

/**
 * Device and app facts for PhoneManager and the native side. Members without a Context use
 * AppContext.
 */
public class AppUtils {

    private static final String TAG = "AppUtils";

    /**
     * Vibration length in milliseconds, passed to Vibrator.vibrate.
     */
    private static final long VIBRATE_MILLIS = 200;

    /**
     * Called from native code too, so the window flag is set on the UI thread.
     */
    public static void keepScreenOn(final Activity activity, final boolean on) {
        // A null Activity is ignored rather than posted, so the Runnable never touches a null
        // window.
        if (activity == null)
            return;

        // The flag change is posted, so it takes effect after this method returns, once the main
        // thread runs it.
        UIThread.run(new Runnable() {

            @Override
            public void run() {
                if (on) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getOperatorName() {
        try {
            // Gives the operator name of the current network registration. A SecurityException
            // yields "" after logging.
            return TelephonyManagerUtil.getTelephonyManager(AppContext.getInstance()).getNetworkOperatorName();
        } catch (SecurityException e) {
            Log.e(TAG, e);
            return "";
        }
    }

    public static String getDeviceId(Context context) {
        // Builds a fresh DeviceUuidFactory on every call and returns its ID.
        return new DeviceUuidFactory(context).getDeviceId();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static long getFirstInstallTime(Context context) {
        // Returns the install time in epoch milliseconds, or 0 when this package's info cannot be
        // read.
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.firstInstallTime;
    }

    public static long getLastUpdateTime(Context context) {
        // Uses the same fallback as getFirstInstallTime, for the time of the latest update.
        PackageInfo info = getPackageInfo(context);
        return info == null ? 0 : info.lastUpdateTime;
    }

    public static int getVersionCode(Context context) {
        // Reads the code through SystemInfoUtil rather than from getPackageInfo here.
        return SystemInfoUtil.getClientVersionCode(context);
    }

    public static String getVersionName(Context context) {
        // Reads the name from the AppConfig singleton; the context argument is not used.
        return AppConfig.getInstance().getVersionName();
    }

    public static String getSIMIMSI() {
        try {
            // Returns the subscriber ID from the telephony service, or "" with a logged error when
            // the permission is refused.
            return TelephonyManagerUtil.getTelephonyManager(AppContext.getInstance()).getSubscriberId();
        } catch (SecurityException e) {
            Log.e(TAG, e);
            return "";
        }
    }

    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    /**
     * {width, height} in pixels.
     */
    public static int[] getScreenWH(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[] { dm.widthPixels, dm.heightPixels };
    }

    public static long getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Free bytes on the data partition are available blocks times block size. Both are longs,
        // so partitions over 2 GB do not overflow.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    public static long getTotalInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Total bytes on the data partition are block count times block size.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    /**
     * Total PSS of this process in KB; 0 when the system gives none.
     */
    public static long getProcessUsedMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only one pid is passed, so the result holds at most one entry, which is read at index 0.
        Debug.MemoryInfo[] infos = am.getProcessMemoryInfo(new int[] { Process.myPid() });
        if (infos == null || infos.length == 0)
            return 0;
        return infos[0].getTotalPss();
    }

    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_MILLIS);
    }

    public static void openBrowser(Context context, String url) {
        // Passing an Activity keeps the browser in the caller's task. Any other Context makes
        // LinkUtils add FLAG_ACTIVITY_NEW_TASK.
        LinkUtils.openUrl(context, url);
    }

    /**
     * Type name of the active network ("WIFI", "MOBILE", ...), "" when there is none.
     */
    public static String getNetworkTypeName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null ? "" : info.getTypeName();
    }

    /**
     * First IPv4 address that is not loopback, "" when there is none.
     */
    public static String getIpAddress(Context context) {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so
            // with several interfaces the first qualifying one wins. IPv6 addresses are skipped,
            // and a SocketException is logged and gives "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            Log.e(TAG, e);
        }
        return "";
    }

    public static String getLocalMacAddress(Context context) {
        try {
            // The Wi-Fi service is fetched from the application context. A refused permission
            // yields "" after logging.
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return wifi.getConnectionInfo().getMacAddress();
        } catch (SecurityException e) {
            Log.e(TAG, e);
            return "";
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        // Delegates to AppUtil, which checks without this context.
        return AppUtil.isAppInstalled(packageName);
    }

    public static void openAppPageInMarket(String pkgName) {
        // AppContext is not an Activity, so LinkUtils opens the market page in a new task. With no
        // handler for market: links, the ActivityNotFoundException is only logged.
        LinkUtils.openUrl(AppContext.getInstance(), "market://details?id=" + pkgName);
    }

    public static void startRunAnotherApp(String pkgName) {
        AppUtil.launchTargetApp(pkgName);
    }

    /**
     * "pad" for large and xlarge screens, else "phone".
     */
    public static String getDeviceType(Context context) {
        // The mask keeps only the screen-size bits: undefined 0, small 1, normal 2, large 3,
        // xlarge 4. So 3 or 4 gives "pad" and anything lower gives "phone".
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "pad" : "phone";
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flags 0 ask only for the basic package fields. A NameNotFoundException is logged and
            // returns null, which both date getters turn into 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e);
            return null;
        }
    }
}
