/*
 * Exposes device, app and settings queries as static methods, mostly returning strings, by passing
 * each call on to AppUtils, AppConfig or CommonSettings. Methods that need a Context fetch the
 * application context from AppConfig on every call rather than keeping one. The few methods with
 * side effects are vibration, opening a URL or market page and launching another app. The
 * @CalledByJNI marker on the class ties these methods to native callers.
 */
package com.cybelix.game.android.app;

import android.content.Context;

import com.cybelix.game.android.annotation.CalledByJNI;
import com.mimeren.eshore.util.SecurityUtil;

@CalledByJNI
public class PhoneManager {

    public static String getDeviceId(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getDeviceId(context);
    }

    public static String getPhoneNumber(){
        return AppUtils.getSIMIMSI();
    }

    public static String getDeviceModel(){
        return AppUtils.getDeviceModel();
    }

    public static String getLanguage(){
        return AppUtils.getDeviceLanguage();
    }

    public static String getVersionName(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getVersionName(context);
    }

    /**
     * The numeric version code is turned into text, so a code of 42 is returned as "42", in line
     * with the other string getters.
     */
    public static String getVersionCode(){
        Context context = AppConfig.getInstance().getAppContext();
        return String.valueOf(AppUtils.getVersionCode(context));
    }

    public static String getAndroidVersion(){
        return AppUtils.getAndroidVersion();
    }

    public static String getChannelId(){
        return CommonSettings.getSharedInstance().getChannelId();
    }

    /**
     * Joins the first two entries of getScreenWH with an asterisk, so {1080, 1920} becomes
     * "1080*1920"; the array must have at least two entries.
     */
    public static String getResolution(){
        Context context = AppConfig.getInstance().getAppContext();
        int[] wh = AppUtils.getScreenWH(context);
        return String.format("%d*%d", wh[0],wh[1]);
    }

    public static long getAvailableInternalMemorySize() {
        return AppUtils.getAvailableInternalMemorySize();
    }

    public static long getTotalInternalMemorySize() {
        return AppUtils.getTotalInternalMemorySize();
    }

    public static long getProcessUsedMemory(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getProcessUsedMemory(context);
    }

    public static String getClientGUID(){
        return AppConfig.getInstance().getClientGUID();
    }

    public static String getAndroidId() {
        return AppConfig.getInstance().getAndroidIdHash();
    }

    /**
     * The push token is derived from getDeviceId through SecurityUtil.md5Hash, so it stays the
     * same for as long as the device id does.
     */
    public static String getPushDeviceToken(){
        String deviceToken = PhoneManager.getDeviceId();
        return SecurityUtil.md5Hash(deviceToken);
    }

    public static String getPackageName(){
        return AppConfig.getInstance().getAppContext().getPackageName();
    }

    /**
     * Vibration depends on AppConfig's "DeviceShake" value, read with true as the second argument.
     */
    public static void vibrate(){
        if(AppConfig.getInstance().getValue("DeviceShake", true)){
            Context context = AppConfig.getInstance().getAppContext();
            AppUtils.vibrate(context);
        }
    }

    /**
     * The check is a case-sensitive suffix match on the whole string, so "a.apk" is downloaded
     * while "a.APK" or "a.apk?v=2" opens the browser; url must not be null.
     */
    public static void openUrl(String url){
        Context context = AppConfig.getInstance().getAppContext();
        if(url.endsWith(".apk")){
            ApkDownloader.downloadApk(context, url);
        }
        else {
            AppUtils.openBrowser(context, url);
        }
    }

    public static String getNetworkTypeName(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getNetworkTypeName(context);
    }

    public static String getOperatorName(){
        return AppUtils.getOperatorName();
    }

    public static String getAppName(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getAppName(context);
    }

    public static String getShopItemFilter(){
        return CommonSettings.getSharedInstance().getShopItemFilter();
    }

    public static String getIpAddress(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getIpAddress(context);
    }

    public static String getLocalMacAddress(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getLocalMacAddress(context);
    }

    public static boolean isPackageInstalled(String packageName){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.isPackageInstalled(context,packageName);
    }

    public static int getDefaultLanguage(){
        return CommonSettings.getSharedInstance().getDefaultLanguage();
    }

    /**
     * 从配置文件读取语言
     */
    public static String getIniLanguage(){
        return CommonSettings.getSharedInstance().getLanguage();
    }

    public static String getApkChannelId() {
        return CommonSettings.getSharedInstance().getApkChannelId();
    }

    public static String getGameFilter(){
        return CommonSettings.getSharedInstance().getGameFilter();
    }

    /**
     * Unlike most methods here, this and startRunAnotherApp pass no Context to AppUtils.
     */
    public static void openAppPageInMarket(String pkgName){
        AppUtils.openAppPageInMarket(pkgName);
    }

    public static void startRunAnotherApp(String pkgName){
        AppUtils.startRunAnotherApp(pkgName);
    }

    public static String getDeviceType(){
        Context context = AppConfig.getInstance().getAppContext();
        return AppUtils.getDeviceType(context);
    }
}
