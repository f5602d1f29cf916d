/*
 * Lazily created singleton that reads the app's package name and version once, when it is built,
 * and hands out device identifiers on demand. Each identifier is cached in a field after the first
 * non-empty result. The device id falls back from the telephony id to ANDROID_ID, and the
 * ANDROID_ID hash falls back to a generated GUID kept in the default shared preferences.
 */
package com.cybelix.game.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.mimeren.browser.util.PreferenceHelper;
import com.mimeren.eshore.util.SecurityUtil;

/**
 * Utility class, used to get static properties.
 */
public class Configuration {

    /**
     * Key to store uuid.
     */
    private static final String KEY_UUID = "key_uuid";

    /**
     * The shared context from AppContext, taken when the singleton is built.
     */
    private final Context mContext;

    private String mPackageName;
    private int mVersionCode;
    private String mVersionName;

    private String mAndroidIdHash;
    private String mDeviceId;
    private String mDeviceIdHash;

    private static Configuration sInstance;

    /**
     * Protected, so code outside this package and its subclasses obtains the instance through
     * getInstance.
     */
    protected Configuration() {
        mContext = AppContext.getInstance();

        PackageInfo info = getPackageInfo(mContext);
        mPackageName = info.applicationInfo.packageName;
        initVersion(info);
    }

    private void initVersion(PackageInfo info) {
        mVersionCode = info.versionCode;
        mVersionName = info.versionName;
    }

    public int getVersionCode() {
        return mVersionCode;
    }

    public String getVersionName() {
        return mVersionName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    /**
     * The editor is not committed here; saving is left to PreferenceHelper, which is why the lint
     * check is suppressed.
     */
    @SuppressLint("CommitPrefEdits")
    public String getClientGUID() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        String guid = sp.getString(KEY_UUID, "");
        // The empty string is the default, so when the key is missing the first call generates and
        // stores a GUID, and later calls read it back.
        if (TextUtils.isEmpty(guid)) {
            guid = SecurityUtil.generateGUID();
            SharedPreferences.Editor editor = sp.edit().putString(KEY_UUID, guid);
            PreferenceHelper.getInstance().save(editor);
        }
        return guid;
    }

    public String getAndroidId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getAndroidIdHash() {
        // The empty check doubles as the cache test, so an empty hash would be computed again on
        // the next call.
        if (TextUtils.isEmpty(mAndroidIdHash)) {
            String deviceID = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (TextUtils.isEmpty(deviceID)) {
                // Get client guid
                deviceID = getClientGUID();
            }

            mAndroidIdHash = SecurityUtil.md5Hash(deviceID);
        }
        return mAndroidIdHash;
    }

    public String getDeviceIdHash() {
        // Hashes whatever getDeviceId returns, so the hash follows its telephony-then-ANDROID_ID
        // fallback.
        if (TextUtils.isEmpty(mDeviceIdHash)) {
            String deviceID = getDeviceId();
            mDeviceIdHash = SecurityUtil.md5Hash(deviceID);
        }
        return mDeviceIdHash;
    }

    public String getDeviceId() {
        if (TextUtils.isEmpty(mDeviceId)) {
            TelephonyManager manager = (TelephonyManager)mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            mDeviceId = manager.getDeviceId();
            if (TextUtils.isEmpty(mDeviceId)) {
                mDeviceId = getAndroidId();
            }
        }
        return mDeviceId;
    }

    private PackageInfo getPackageInfo(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return pi;
    }

    /**
     * synchronized, so concurrent first calls build only one instance; the getters themselves take
     * no lock.
     */
    public synchronized static Configuration getInstance() {
        if (sInstance == null) {
            sInstance = new Configuration();
        }
        return sInstance;
    }

}
