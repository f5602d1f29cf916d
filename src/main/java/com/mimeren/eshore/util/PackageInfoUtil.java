/*
 * Helpers that query the package manager and a small preferences file. checkUpdateInfo keeps only
 * the offered updates that match an installed app. It does so by building a map of installed
 * packages (skipping names that isSystemPackage matches) and comparing each offer's package
 * signature and integer version code with it. The other methods fingerprint a package's signing
 * certificate, list packages that have launcher activities, find a package by its label or APK
 * path, and store a channel name. getClientUpdateLabel builds an update label from that channel.
 */
package com.mimeren.eshore.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.mimeren.eshore.apps.BaseAppInfo;
import com.mimeren.eshore.ctsdk.AppConfiguration;
import com.mimeren.eshore.upload.AppInfo;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PackageInfoUtil {

    /**
     * Returns null when pm or packageInfo is null. Otherwise it asks pm for the package's
     * signatures by name and hashes the first certificate with SHA-1.
     */
    public static String createPkgSig(PackageManager pm, PackageInfo packageInfo) {
        if (pm != null) {
            if (packageInfo != null) {

                String pkgName = packageInfo.packageName;
                ByteArrayInputStream inputStream = null;

                StringBuilder signatureString = new StringBuilder();
                try {
                    // Only signatures[0] is used; any further signatures are ignored.
                    inputStream = new ByteArrayInputStream(
                            pm.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures[0].toByteArray());
                    CertificateFactory cerFactory = CertificateFactory.getInstance("X.509");
                    Certificate cert = null;

                    Collection<? extends Certificate> cs = cerFactory.generateCertificates(inputStream);
                    Map<String, byte[]> map = new HashMap<String, byte[]>();
                    int index = 0;
                    for (Iterator<? extends Certificate> iterator = cs.iterator(); iterator.hasNext();) {
                        cert = iterator.next();
                        byte[] bytes = cert.getEncoded();
                        // Certificates are keyed "0", "1", … in iteration order, but only "0" is
                        // read below.
                        map.put("" + index++, bytes);
                    }

                    MessageDigest digest = MessageDigest.getInstance("sha-1");
                    if (map.get("0") != null) {
                        digest.update(map.get("0"));
                        byte[] digests = digest.digest();
                        for (int i = 0; i < digests.length; ++i) {
                            // Each digest byte is appended as a signed decimal with no separator,
                            // so bytes 0x0A, 0xF3 give "10-13"; the result is "" when no
                            // certificate was parsed.
                            signatureString.append(digests[i]);
                        }
                    }

                } catch (Exception e) {
                    // 出错时返回已拼接的内容
                } finally {
                    IOUtil.closeStream(inputStream);
                }
                return signatureString.toString();
            } else {
                return null;
            }
        } else {
            return null;
        }

    }

    /**
     * Collects package names of activities that answer MAIN/LAUNCHER; the set keeps a package once
     * even if it has several launcher activities.
     */
    public static HashSet<String> resolveLauncherApps(Context context){
        final HashSet<String> allLauncherApp = new HashSet<String>();
        Intent lunchIntent = new Intent(Intent.ACTION_MAIN);
        lunchIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        PackageManager pkgManager = context.getPackageManager();

        List<ResolveInfo> resolveInfos = pkgManager.queryIntentActivities(lunchIntent, 0);
        if (resolveInfos != null) {
            for (ResolveInfo info : resolveInfos) {
                allLauncherApp.add(info.activityInfo.packageName);
            }
        }

        return allLauncherApp;
    }

    /**
     * 判断是否是谷歌或三星的应用
     * @param packageName 应用包名
     * @return true表示是谷歌或三星的应用，否则不是
     */
    public static boolean isSystemPackage(String packageName){
        // matches() must cover the whole name: "com.android.phone" and "android" match, while
        // "com.androidx" and "android.x" do not; null and "" also count as matches.
        return packageName==null||"".equals(packageName)
                ||packageName.matches("com\\.android\\..*")
                ||packageName.matches("android")
                ||packageName.matches("com\\.sec\\.android\\.app\\..*");
    }
    /**
     * 获取本地应用列表
     *
     * @param context
     */
    private static Map<String, AppInfo> getAllInstalledApplication(final Context context) {
        if (context == null) {
            // A null map makes checkUpdateInfo return the list unfiltered.
            return null;
        }

        final PackageManager pm = context.getPackageManager();
        final List<PackageInfo> pinfo = pm.getInstalledPackages(0);
        final Map<String, AppInfo> installedAppMap = new HashMap<String, AppInfo>();
        for (PackageInfo pi : pinfo) {
            // 跳过系统应用
            if ((isSystemPackage(pi.applicationInfo.packageName))) {
                continue;
            }

            final AppInfo appInfo = AppInfo.parse(context, pm, pi);
            installedAppMap.put(appInfo.getPackageName(), appInfo);

        }
        return installedAppMap;
    }

    /**
     * 检查已安装应用是否需要更新
     *
     * @param context
     * @param appUpdateList
     */
    public static List<BaseAppInfo> checkUpdateInfo(Context context, List<BaseAppInfo> appUpdateList) {
        // Filters appUpdateList in place and returns the same list object, so the caller's list is
        // changed.
        Map<String, AppInfo> installedAppMap = getAllInstalledApplication(context);
        if (installedAppMap == null|| appUpdateList == null) {
            return appUpdateList;
        }
        for (Iterator<BaseAppInfo> iterator = appUpdateList.iterator(); iterator.hasNext();) {
            BaseAppInfo appInfo = iterator.next();
            AppInfo installedApp = installedAppMap.get(appInfo.getPackageName());
            if (installedApp == null) {
                iterator.remove();
            } else if (!installedApp.getPackageSig().equals(appInfo.getPackageSig())) {
                iterator.remove();
            } else {
                try {
                    // Version codes are compared as integers: installed "12" with offered "13"
                    // keeps the offer, "13" with "13" drops it, and a value like "1.2" throws and
                    // is dropped below.
                    int oldversion = Integer.valueOf(installedApp.getPackageVersion());
                    int newversion = Integer.valueOf(appInfo.getPackageVersion());
                    if (oldversion >= newversion) {
                        iterator.remove();
                    }
                } catch (NumberFormatException e) {
                    iterator.remove();
                }
            }
        }
        return appUpdateList;
    }

    public static String getPackageNameFromAppName(Context context, String appName) {
        String packageName = null;
        if (context != null && appName != null) {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> pinfo = pm.getInstalledPackages(0);
            for (PackageInfo p : pinfo) {
                // The label is loaded for every installed package until one equals appName exactly
                // (case-sensitive); the first match wins.
                String name = p.applicationInfo.loadLabel(pm).toString();
                if (name.equals(appName)) {
                    packageName = p.packageName;
                    return packageName;
                }
            }
        }
        return packageName;
    }
    
    /**
     * 获取保存的渠道号
     * 
     * @param context
     * @return 没有渠道号为空字符串
     */
    public static String getAppChannel(Context context) {
        // Stored in a separate preferences file "channel" under "channel_name"; "" when never
        // saved.
        SharedPreferences p = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        return p.getString("channel_name", "");
    }

    /**
     * 保存渠道号
     * 
     * @param context
     * @param appChannel 渠道号
     * @return 是否保存成功
     */
    public static boolean saveAppChannel(Context context, String appChannel) {
        SharedPreferences p = context.getSharedPreferences("channel", Context.MODE_PRIVATE);
        return p.edit().putString("channel_name", appChannel).commit();
    }

    /**
     * 获取应用的apk文件路径
     *
     * @param context 上下文
     * @param pkgName 应用包名
     * @return apk文件路径字符串
     */
    public static String getApkUrlByPackageName(Context context, String pkgName) {
        PackageManager pManager;
        PackageInfo pInfo = null;
        String apkPath = null;
        pManager = context.getPackageManager();
        if (!TextUtils.isEmpty(pkgName)) { // 如果包名为空返回null
            try {
                // A missing package leaves apkPath null, as does an empty pkgName.
                pInfo = pManager.getPackageInfo(pkgName, PackageManager.GET_UNINSTALLED_PACKAGES
                        | PackageManager.GET_PERMISSIONS | PackageManager.GET_DISABLED_COMPONENTS);
                apkPath = pInfo.applicationInfo.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return apkPath;
    }
    
    /**
     * 获取客户端更新模块用到的client_label，格式为“packageName_channel_clientVersionCode”
     * 
     * @param context 上下文环境
     * @return client_label字符串
     */
    public static String getClientUpdateLabel(Context context) {
        AppConfiguration appConfig = AppConfiguration.getInstance();
        // For package "a.b", no saved channel and version code 3 the label is "a.b__3".
        return appConfig.getPackageName() + "_" + PackageInfoUtil.getAppChannel(context) + "_"
                + appConfig.getVersionCode();
    }
}
