/*
 * Describes one installed package by label, name, signature, version code, version name and APK
 * hash, and renders it either as JSON or as a compact colon-separated string. parse fills it from
 * a PackageInfo. It takes the hash from AppDB when one is stored there; otherwise it hashes the
 * APK file whose path the package manager reports. The hash helpers return null rather than
 * throwing when the name or path is empty, the package is not found, or the file cannot be read.
 */
package com.mimeren.eshore.upload;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.mimeren.eshore.database.AppDB;
import com.mimeren.eshore.util.PackageInfoUtil;
import com.mimeren.eshore.util.SecurityUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 
 * 手机应用信息
 *
 */
public class AppInfo {
    private static String JSON_APPNAME = "appName";
    private static String JSON_PACKAGENAME = "packageName";
    private static String JSON_PACKAGESIG = "packageSig";
    private static String JSON_PACKAGE_VERSIONCODE = "packageVersion";
    private static String JSON_PACKAGE_VERSIONNAME = "packageVersionName";
    private static String JSON_PACKAGE_HASH = "packageHash";
    
    private String mAppName;
    private String mPackageName;
    private String mPackageSig;
    /**
     * Version code is kept as a decimal string, so versionCode 42 becomes "42".
     */
    private String mPackageVersionCode;
    private String mPackageVersionName;
    private String mPackageHash;

    public String getAppName() {
        return mAppName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getPackageSig() {
        return mPackageSig;
    }

    public String getPackageVersion() {
        return mPackageVersionCode;
    }

    public String getPackageVersionName() {
        return mPackageVersionName;
    }
    
    public String getPackageHash() {
    	return mPackageHash;
    }

    public void setAppName(String name) {
        mAppName = name;
    }

    public void setPackageName(String packageName) {
        mPackageName = packageName;
    }

    public void setPackageSig(String packageSig) {
        mPackageSig = packageSig;
    }

    public void setPackageVersion(String packageVersion) {
        mPackageVersionCode = packageVersion;
    }

    public void setPackageVersionName(String strVersionName) {
        mPackageVersionName = strVersionName;
    }
    
    public void setPackageHash(String pkgHash) {
    	mPackageHash = pkgHash;
    }

    public static AppInfo parse(Context context, PackageManager pkgManager, PackageInfo pkgInfo) {
        AppInfo appInfo = new AppInfo();
        appInfo.setAppName(pkgInfo.applicationInfo.loadLabel(pkgManager).toString());
        appInfo.setPackageName(pkgInfo.packageName);
        appInfo.setPackageSig(PackageInfoUtil.createPkgSig(pkgManager, pkgInfo));
        appInfo.setPackageVersion(String.valueOf(pkgInfo.versionCode));
        appInfo.setPackageVersionName(pkgInfo.versionName);
        
        // A stored hash avoids reading the whole APK again. Only a null or empty value from AppDB
        // leads to hashing the file, and that hash may itself be null.
        String localHash = AppDB.getInstance(context).queryPackageHash(pkgInfo.packageName);
        if (!TextUtils.isEmpty(localHash)) {
        	appInfo.setPackageHash(localHash);
        } else {
        	appInfo.setPackageHash(getApkHash(pkgInfo.packageName, pkgManager));
        }
        
        return appInfo;
    }

    /**
     * JSONObject.put with a null value removes the key, so unset fields are left out of the output
     * rather than written as null. An exception leaves the object as built so far.
     */
    public JSONObject toJson() {
        JSONObject appInfo = new JSONObject();
        try {
        	appInfo.put(JSON_APPNAME, mAppName);
            appInfo.put(JSON_PACKAGENAME, mPackageName);
            appInfo.put(JSON_PACKAGESIG, mPackageSig);
            appInfo.put(JSON_PACKAGE_VERSIONCODE, mPackageVersionCode);
            appInfo.put(JSON_PACKAGE_VERSIONNAME, mPackageVersionName);
            appInfo.put(JSON_PACKAGE_HASH, mPackageHash);
        } catch (Exception e) {
        	
        }
        return appInfo;
    }
    
    /**
     * Nulls become empty strings so there are always three fields; package a.b at version 7 with
     * no hash gives a.b:7:
     */
    public CharSequence toCharSequenceInCompactFormat() {
        // pkgname:pkgver:pkghash
        String pkgname = mPackageName == null ? "" : mPackageName;
        String pkgver = mPackageVersionCode == null ? "" : mPackageVersionCode;
        String pkghash = mPackageHash == null ? "" : mPackageHash;
        
        StringBuilder sb = new StringBuilder(pkgname);
        return sb.append(':').append(pkgver).append(':').append(pkghash);
    }
    
    // 获取安装包的hash
    private static String getApkHash(String pkgname, PackageManager pkgManager) {
    	// An empty name gives null without querying the package manager.
    	return !TextUtils.isEmpty(pkgname) ? getApkHash(getApkUrlByPackageName(pkgname, pkgManager)) : null;
    }
    
    public static String getApkHash(final String fullpathname) {
    	String result = null;
    	// A missing or unreadable file, or a null MD5, yields null; otherwise the hash is
    	// lowercased.
    	if (!TextUtils.isEmpty(fullpathname)) {
    		File apkFile = new File(fullpathname);
    		if (apkFile != null && apkFile.canRead()) {
    			String hash = SecurityUtil.md5(apkFile);
    			if (hash != null) {
    				result = hash.toLowerCase();
    			}
    		}
    	}
    	
    	return result;
    }
    
    // 计算指定安装包文件路径
    private static String getApkUrlByPackageName(String pkgname, PackageManager pManager) {
    	String apkurl = null;
    	
    	if (!TextUtils.isEmpty(pkgname)) {
    		try {
    	    	// The flags let the lookup match packages uninstalled with their data kept.
    	    	// sourceDir is the path of the base APK, and an unknown name is caught and leaves
    	    	// the path null.
    	    	PackageInfo packageinfo = pManager.getPackageInfo(pkgname,
    	    			PackageManager.GET_UNINSTALLED_PACKAGES |
    	    			PackageManager.GET_PERMISSIONS |
    	    			PackageManager.GET_DISABLED_COMPONENTS);

    			apkurl= packageinfo.applicationInfo.sourceDir;
    	    } catch (PackageManager.NameNotFoundException e) {  
    		}  
    	}

    	return apkurl;
    } 
    
}
